package com.elravo.fzmobile.http;

/**
 * How a request ended: OK is status 200 only.
 */
public enum HttpResultType {
    OK, HTTP_ERROR, NETWORK_ERROR, UNEXPECTED_ERROR
}

package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * A request's outcome. After a network or unexpected error only result is set.
 */
public class HttpResponseData {
    /** The body as text. */
    public String response;
    /** The HTTP status code. */
    public int returnCode;
    public HttpResponse responseData;
    public HttpResultType result;
}

package com.elravo.fzmobile.http;

import java.util.List;

/**
 * Extra settings of a request: the headers to add.
 */
public class HttpRequestConfig {
    private final List<HttpRequestHeader> headers;

    public HttpRequestConfig(List<HttpRequestHeader> headers) {
        this.headers = headers;
    }

    public List<HttpRequestHeader> getHeaders() {
        return headers;
    }
}

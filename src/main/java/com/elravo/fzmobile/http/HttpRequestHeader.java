/*
 * Holds a header's name and value for HttpRequestConfig's headers list; both fields are set once
 * in the constructor.
 */
package com.elravo.fzmobile.http;

/**
 * One header added to a request.
 */
public class HttpRequestHeader {
    private final String name;
    private final String value;

    public HttpRequestHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

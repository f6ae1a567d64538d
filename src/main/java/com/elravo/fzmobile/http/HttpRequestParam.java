/*
 * Holds a name and value pair, such as the login parameters FzService builds; both fields are set
 * once in the constructor.
 */
package com.elravo.fzmobile.http;

/**
 * One name=value parameter of a request.
 */
public class HttpRequestParam {
    private final String name;
    private final String value;

    public HttpRequestParam(String name, String value) {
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

package com.elravo.fzmobile.http;

/**
 * Hears how a request made in a new thread ended, on that thread. onHttpSuccess means an answer
 * came, whatever its status (see HttpResponseData.result).
 */
public interface HttpListener {

    void onHttpSuccess(HttpResponseData response);

    void onHttpError(HttpResponseData response);
}

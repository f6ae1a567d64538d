package com.elravo.fzmobile.facebook;

/**
 * The outcome of FacebookProvider.authorize.
 */
public interface FacebookCallback {

    void onError();

    void onSuccess();
}

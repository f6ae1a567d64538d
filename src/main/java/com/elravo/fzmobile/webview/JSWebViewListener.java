package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Hears a JSWebView's page loads, on the UI thread.
 */
public interface JSWebViewListener {

    void onPageStarted(JSWebView view, String url, Bitmap favicon);

    void onPageFinished(JSWebView view, String url);

    /** errorCode is the HTTP status, or -1 when no answer came. */
    void onErrorOccured(JSWebView view, String failingUrl, int errorCode);
}

package com.elravo.fzmobile.webview;

/**
 * Hears how one JSWebView.loadUrlWithAjax call ended, on the UI thread.
 */
public interface JSWebOnLoadCallback {

    void onLoadSuccess();

    void onLoadFailure();
}

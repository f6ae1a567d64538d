/*
 * Shows the loading overlay while the main view loads, either as the page's own html or as a
 * spinner. FzView.showFunzay calls show, and hide clears it again. The back key cancels the main
 * view's load.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

/**
 * The loading view shown while the main view loads: a spinner, or the page's own loading html.
 */
class LoadingFzViewController extends BaseFzViewController implements JSWebViewListener {

    public LoadingFzViewController(FzView fzView) {
        super(fzView);
    }

    View getWrapper() {
        return getFzView().findViewById(R.id.jSWebViewLoadingWrapper);
    }

    /**
     * @param htmlLoading the html to show while loading, or null for the spinner alone
     */
    void show(final String htmlLoading) {
        getFzView().runOnUiThread(() -> {
            JSWebView webView = getWebView();
            // With html, the web view shows it and the spinner is removed; with null, the web view
            // stays in place but unseen and only the spinner shows.
            if (htmlLoading != null) {
                webView.loadData(htmlLoading, "text/html", "utf-8");
                webView.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.INVISIBLE);
            }
            getFzView().findViewById(R.id.progressBar2).setVisibility(htmlLoading == null ? View.VISIBLE : View.GONE);
            getWrapper().setVisibility(View.VISIBLE);
        });
    }

    void hide() {
        getFzView().runOnUiThread(() -> {
            getWrapper().setVisibility(View.GONE);
            // Empties the web view, so the previous loading html cannot appear for a moment the
            // next time it becomes visible.
            getWebView().loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
        });
    }

    /**
     * Cancels the main view's load.
     */
    @Override
    public boolean onBackPressed() {
        // The main load is cancelled before the overlay goes, and the key is always consumed.
        getFzView().getControllerMain().cancelLoading();
        hide();
        return true;
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewLoading;
    }

    @Override
    public void onErrorOccured(JSWebView view, String failingUrl, int errorCode) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }
}

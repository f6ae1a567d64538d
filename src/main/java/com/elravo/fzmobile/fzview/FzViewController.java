package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * The base of the controllers: each drives one web view of its FzView.
 */
abstract class FzViewController {
    private final FzView fzView;

    public FzViewController(FzView fzView) {
        this.fzView = fzView;
    }

    public FzView getFzView() {
        return fzView;
    }

    protected JSWebView getWebView() {
        return fzView.findViewById(getWebViewId());
    }

    protected abstract int getWebViewId();

    protected void pauseWebView() {
        getWebView().onPause();
    }

    protected void resumeWebView() {
        getWebView().onResume();
    }

    /**
     * @return <b>true</b> if the back key was used here
     */
    public abstract boolean onBackPressed();
}

package com.elravo.fzmobile.webview;

/**
 * The JSWebOnLoadCallback that the Fz views hand to loadUrlWithAjax.
 */
public interface JSWebOnLoadCallbackSuccess extends JSWebOnLoadCallback {
}

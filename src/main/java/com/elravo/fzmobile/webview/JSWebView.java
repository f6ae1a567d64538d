/*
 * A JavaScript-enabled WebView whose pages are fetched by HttpManager instead of by the WebView
 * itself. loadUrlWithAjax tells the listener a page started, copies the session cookies into the
 * WebView's CookieManager and fetches the address without its fragment on a new thread. Both
 * outcomes are posted back to the UI thread into onLoaded, which shows the body or reports the
 * error. It then calls onPageFinished and finally the load's callback.
 */
package com.elravo.fzmobile.webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elravo.fzmobile.http.HttpListener;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A WebView with JavaScript on whose pages are fetched by HttpManager, with the Fz service's
 * cookies, and then shown; the outcome goes to its listener and to the load's callback on the UI
 * thread.
 */
public class JSWebView extends WebView {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile and read once into a local per use, so a listener swapped mid-load does not receive
     * half of the calls.
     */
    private volatile JSWebViewListener listener;

    public JSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setJSWebViewListener(JSWebViewListener listener) {
        this.listener = listener;
    }

    public void executeJs(String js) {
        // From KitKat the script is evaluated directly; before that it is run as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }

    public void loadUrlWithAjax(URI uri) {
        loadUrlWithAjax(uri, null);
    }

    public void loadUrlWithAjax(final URI uri, final JSWebOnLoadCallback callback) {
        final String url = uri.toString();
        final JSWebViewListener current = listener;
        if (current != null) {
            current.onPageStarted(this, url, null);
        }
        shareCookies(url);
        HttpManager.getInstance().executeHttpGetInNewThread(withoutFragment(uri), new HttpListener() {
            @Override
            public void onHttpSuccess(HttpResponseData response) {
                uiHandler.post(() -> onLoaded(url, response, callback));
            }

            @Override
            public void onHttpError(HttpResponseData response) {
                uiHandler.post(() -> onLoaded(url, response, callback));
            }
        });
    }

    private void onLoaded(String url, HttpResponseData response, JSWebOnLoadCallback callback) {
        JSWebViewListener current = listener;
        if (response.result == HttpResultType.OK) {
            // The full address, fragment included, is the base URL, so relative links resolve
            // against the page and the fragment stays in its address.
            loadDataWithBaseURL(url, response.response, "text/html", "utf-8", url);
        } else {
            // A status reaches the listener only for HTTP_ERROR; for example a 404 gives 404,
            // while NETWORK_ERROR or UNEXPECTED_ERROR give -1.
            int errorCode = response.result == HttpResultType.HTTP_ERROR ? response.returnCode : -1;
            logger.log(Level.FINE, "Loading " + url + " failed: " + response.result + " " + errorCode);
            if (current != null) {
                current.onErrorOccured(this, url, errorCode);
            }
        }
        // onPageFinished follows both success and failure, and the callback comes after it.
        if (current != null) {
            current.onPageFinished(this, url);
        }
        if (callback != null) {
            if (response.result == HttpResultType.OK) {
                callback.onLoadSuccess();
            } else {
                callback.onLoadFailure();
            }
        }
    }

    /** Gives the session cookies to the WebView too, for what the page loads itself. */
    private static void shareCookies(String url) {
        CookieStore store = HttpManager.getInstance().getCookieStore();
        if (store == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : store.getCookies()) {
            // Only name=value reaches the WebView, set for the page's url, so the page's own
            // requests carry the session too.
            cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
    }

    /** The fragment stays in the page's own address and is not sent. */
    private static String withoutFragment(URI uri) {
        String url = uri.toString();
        int hash = url.indexOf('#');
        // For example "page#top" is fetched as "page", while a url with no '#' is returned
        // unchanged.
        return hash < 0 ? url : url.substring(0, hash);
    }
}

/*
 * Controls the event web view, which shows at most one event page at a time. A counter lock and a
 * shown flag gate events. showEvent rejects a request while either blocks it and reports a status
 * code to a callback in the hidden view. showEventImpl instead queues the URL, and closeEvent and
 * unlockPushes each pull one queued URL. Page script calls showEvent() to make the loaded page
 * visible and closeEvent() to end it, which blanks, hides and pauses the view.
 */
package com.elravo.fzmobile.fzview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {
    /**
     * Status codes passed to the caller's JavaScript callback by callbackShowEvent.
     */
    public static final int EventStatusCodeOk = 200;
    public static final int EventStatusCodeErrorFunzayShown = 120;
    public static final int EventStatusCodeErrorEventShown = 121;
    public static final int EventStatusCodeErrorEventsNotAllowed = 122;

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * URLs that arrived while an event was shown or pushes were locked. The queue is concurrent
     * because it is filled by callers and drained on the UI thread in closeEvent.
     */
    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
    // set to true if an event is shown, false otherwise
    private volatile boolean pushShown = false;
    /**
     * Counts outstanding locks, where 0 means events may show. Starting at 1 blocks all events
     * until unlockPushes is first called, for example by FzController.setPushesAllowed(true).
     */
    private volatile int pushLock = 1;

    public EventViewController(FzView fzView) {
        super(fzView);
    }

    private void callbackShowEvent(String callback, int eventStatusCode) {
        // For callback "onShown" and code 122, this produces ";onShown(122);", which runs in the
        // hidden web view.
        String javascriptString = MessageFormat.format(";{0}({1});", callback, eventStatusCode);
        getFzView().getControllerHidden().executeJs(javascriptString);
    }

    private void showFromQueue() {
        // Takes at most one URL; the rest wait for the next closeEvent or unlock.
        if(!pushQueue.isEmpty()) {
            showEventImpl(pushQueue.poll());
        }
    }

    @JavascriptInterface
    public void closeEvent() {
        // The flag is cleared on the calling thread before the UI work runs, so showFromQueue
        // inside the runnable can start the next event.
        pushShown = false;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSWebView webView = getWebView();
                    // Blanks the page before hiding and pausing, so the old event does not flash
                    // when the view is shown again.
                    webView.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
                    webView.clearView();
                    webView.setVisibility(View.INVISIBLE);
                    webView.requestLayout();
                    webView.freeMemory();
                    pauseWebView();
                    showFromQueue();
                    logger.log(Level.FINE, "closeEvent");
                }catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", e);
                }
            }
        });
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewEvent;
    }

    public void lockPushes() {
        // Calls nest, and each must be matched by one unlockPushes. For example, 0 becomes 1 on
        // lock, then returns to 0 on unlock, which drains one queued URL.
        ++pushLock;
        // if this assert fails - you most probably messed up lock/unlock pushes calls
        assert pushLock < 4;
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here, even if no event is currently shown.
        closeEvent();

        return true;
    }

    @Override
    public void onErrorOccured(JSWebView browser, String failingUrl, int errorCode) {
        // A load error ends the event, which also lets a queued URL proceed.
        closeEvent();
    }

    @Override
    public void onPageFinished(JSWebView browser, String url) {
    }

    @Override
    public void onPageStarted(JSWebView browser, String url, Bitmap favicon) {
    }

    @JavascriptInterface
    public void openURL(String url) {
        logger.log(Level.FINE, "openURL");

        try {
            // ACTION_VIEW hands the URL to whatever app handles it. A failure such as no matching
            // activity is a RuntimeException and is only logged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            getContext().startActivity(browserIntent);
        }catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Some error at EventViewController.openURL", e);
        }
    }

    @JavascriptInterface
    public void showEvent() {
        logger.log(Level.FINE, "showEvent");
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event view stays invisible after loading until the page calls this, so
                // nothing half-loaded is shown.
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getFzView().requestLayout();
            }
        });
    }

    void showEvent(String eventUrl, String callback) {
        // The lock is checked first, so while locked the callback gets 122 even if an event is
        // also shown. In both error cases the URL is not queued.
        if(pushLock > 0) {
            callbackShowEvent(callback, EventStatusCodeErrorEventsNotAllowed);
        }else if(pushShown) {
            callbackShowEvent(callback, EventStatusCodeErrorEventShown);
        }else {
            showEventImpl(eventUrl);
            callbackShowEvent(callback, EventStatusCodeOk);
        }
    }

    void showEventImpl(final String url) {
        // pushShown is set before the load is posted, so a second call made before the UI thread
        // runs is queued rather than loaded over the first.
        if(pushShown || pushLock != 0) {
            pushQueue.offer(url);
        }else {
            pushShown = true;
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webView = getWebView();
                    // The view is resumed before loading because closeEvent paused it.
                    resumeWebView();
                    try {
                        webView.loadUrlWithAjax(new URI(url));
                    } catch (URISyntaxException e) {
                        logger.log(Level.SEVERE, "Unexpected exception", e);
                        // A malformed URL ends the event through closeEvent, which resets the flag
                        // and tries the queue.
                        closeEvent();
                    }
                }
            });
        }
    }

    public void unlockPushes() {
        --pushLock;
        assert pushLock >= 0;
        // Clamps at 0 when assertions are off, so an extra unlock cannot push the counter negative
        // and make a later lock ineffective.
        if(pushLock < 0) {
            pushLock = 0;
        }

        if(pushLock == 0) {
            showFromQueue();
        }
    }
}

/*
 * Shows queued notification pages one at a time in a strip that slides down from the top.
 * showNotification resolves a path against the service host and queues it. A background thread
 * started by the constructor takes each URI, waits for a permit from allowedSemaphore, loads it on
 * the UI thread and blocks on a latch until it has slid in, stayed and slid out, or failed to
 * load. The animation only updates showPercent and requests layout; layout() turns showPercent
 * into a negative top margin.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebOnLoadCallback;
import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {
    /**
     * Timing: 300 ms in, 3000 ms shown, 300 ms out.
     */
    private static final long NOTIFICATION_VISIBILITY_TIME_MSEC = 3000;
    private static final long NOTIFICATION_SHOW_TIME_MSEC = 300;
    private static final long NOTIFICATION_HIDE_TIME_MSEC = 300;
    private static final float NOTIFICATION_HEIGHT_DPI = 50.0f;
    private static final String WELCOME_PATH = "/notifications/welcome";
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Fraction of the strip on screen, 0 hidden to 1 shown; written by animation threads and read
     * by layout() on the UI thread.
     */
    private volatile float showPercent = 0;
    private volatile boolean alive = true;
    private LinkedBlockingQueue<URI> notifications = new LinkedBlockingQueue<>();
    /**
     * No permits at start, so nothing shows until notifications are allowed; each notification
     * takes one.
     */
    private final Semaphore allowedSemaphore = new Semaphore(0);

    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    URI url = notifications.take();
                    allowedSemaphore.acquire();
                    // Keeps the next notification from loading until this one ends, so only one is
                    // on screen at a time; a failed load just releases it.
                    final CountDownLatch latch = new CountDownLatch(1);
                    loadUrlToWebView(url, new JSWebOnLoadCallbackSuccess() {
                        @Override
                        public void onLoadFailure() {
                            latch.countDown();
                        }

                        @Override
                        public void onLoadSuccess() {
                            // countDown in finally releases the latch even when shutdown
                            // interrupts the animation.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        presentNotification();
                                        Thread.sleep(NOTIFICATION_VISIBILITY_TIME_MSEC);
                                        hideNotification();
                                    } catch (InterruptedException e) {
                                        //ignore
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            }.start();
                        }
                    });
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt ends the loop only once alive is cleared; otherwise it abandons
                    // the current wait and returns to take.
                    if (!alive) {
                        break;
                    }
                }
            }
        }
    };

    /**
     * Declared after animator, so the runnable exists when this initializer runs.
     */
    private final Thread animatorThread = new Thread(animator);

    public NotificationFzViewController(FzView fzView) {
        super(fzView);
        animatorThread.start();
    }

    private void addNotificationToQueue(URI notification) {
        notifications.offer(notification);
    }

    /**
     * Steps showPercent from 1 to 0 in about 20 ms ticks; at 150 ms it is 1 - 150/300 = 0.5.
     */
    private void hideNotification() throws InterruptedException {
        long duration = NOTIFICATION_HIDE_TIME_MSEC;
        long sleepInterval = 20;
        long now = System.currentTimeMillis();
        long startTime = now;
        while (now < startTime + duration) {
            SystemHelper.sleep(sleepInterval);
            now = System.currentTimeMillis();
            showPercent = Math.max(0, 1 - (float) (now - startTime) / (float) duration);
            if (!alive) {
                throw new InterruptedException();
            }
            getFzView().runOnUiThread(() -> getWebView().requestLayout());
        }
        // The view is blanked and paused only when nothing is queued, so a waiting notification
        // reuses the running view.
        if (notifications.size() == 0) {
            getFzView().runOnUiThread(() -> {
                JSWebView jsWebView = getWebView();
                jsWebView.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
                jsWebView.setVisibility(View.INVISIBLE);
                jsWebView.requestLayout();
                jsWebView.freeMemory();
                pauseWebView();
            });
        }
    }

    private void loadUrlToWebView(final URI url, final JSWebOnLoadCallback callback) {
        getFzView().runOnUiThread(() -> getWebView().loadUrlWithAjax(url, callback));

    }

    /**
     * Mirrors hideNotification, raising showPercent toward 1; the first tick makes the view
     * visible and resumes it.
     */
    private void presentNotification() throws InterruptedException {
        long duration = NOTIFICATION_SHOW_TIME_MSEC;
        long sleepInterval = 20;
        long now = System.currentTimeMillis();
        long startTime = now;
        while (now < startTime + duration) {
            SystemHelper.sleep(sleepInterval);
            now = System.currentTimeMillis();
            showPercent = Math.min(1, (float) (now - startTime) / (float) duration);
            if (!alive) {
                throw new InterruptedException();
            }
            getFzView().runOnUiThread(() -> {
                JSWebView jsWebView = getWebView();
                if (jsWebView.getVisibility() != View.VISIBLE) {
                    jsWebView.setVisibility(View.VISIBLE);
                    resumeWebView();
                }
                jsWebView.requestLayout();
            });
        }
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewNotification;
    }

    /**
     * At density 2 the strip is 100 px high, so showPercent 0 gives a top margin of -101, 0.5
     * gives -51 and 1 gives -1.
     */
    void layout() {
        Context ctx = getContext();
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float scale = dm.density;
        float width = getFzView().getWidth();
        float height = NOTIFICATION_HEIGHT_DPI * scale;
        float translate = -height * (1 - showPercent) - 1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.setMargins(0, (int) translate, 0, 0);
        getWebView().setLayoutParams(params);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    void onDetachedFromWindow() {
        // Clearing alive before interrupting makes the animator exit rather than treat the
        // interrupt as stray.
        alive = false;
        animatorThread.interrupt();
    }

    @Override
    public void onErrorOccured(JSWebView view, String description, int errorCode) {
        getFzView().runOnUiThread(() -> getWebView().loadData(Constants.EMPTY_HTML, "text/html", "utf-8"));
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(JSWebView view, String url) {

    }

    public void setNotificationsAllowed(boolean allow) {
        if (allow) {
            // Draining first keeps the permit count within Integer.MAX_VALUE, which release
            // rejects exceeding. Disallowing drains all permits, so the animator blocks before its
            // next notification while one already loading still plays.
            allowedSemaphore.drainPermits();
            allowedSemaphore.release(Integer.MAX_VALUE);
        } else {
            allowedSemaphore.drainPermits();
        }
    }

    public void showNotification(String notification) {
        try {
            URI mainUri = new URI(getFzView().getFzService().getHost());
            // Resolved by java.net.URI rules, so an absolute path such as WELCOME_PATH replaces
            // the host's path; any failure is logged and the notification dropped.
            URI welcomeUri = mainUri.resolve(notification);
            addNotificationToQueue(welcomeUri);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at NotificationFzViewController.showWelcome", e);
        }
    }


    public void showWelcome() {
        showNotification(WELCOME_PATH);
    }
}

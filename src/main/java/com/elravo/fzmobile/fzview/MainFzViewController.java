/*
 * Runs the main full-screen web view: showFunzai builds a host URI with frame size, density,
 * origin and location, locks event pushes and loads it. The page then sends a ready message, which
 * makes the view visible. The volatile flags currentUri, cancelled, errorOccured and
 * pageLoadFinishProcessed are reset on each show. The web-view callbacks, which may come from
 * other threads, read them to decide whether to reveal, cancel or close. closeFunzay is the shared
 * teardown: it blanks and pauses the view, unlocks pushes and notifies observers. Page scripts can
 * also close the view, open URLs, launch apps and request a Facebook login whose token is passed
 * back to a named JavaScript callback.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {

    /**
     * showFunzai sets NOT_CANCELLED, cancelLoading sets CANCELLED_FZ_NOT_HIDDEN while the view is
     * still up, and onCancel sets CANCELLED_FZ_HIDDEN as it closes; any state but NOT_CANCELLED
     * makes the ready signal close the view instead of revealing it.
     */
    enum CancelledState {NOT_CANCELLED, CANCELLED_FZ_NOT_HIDDEN, CANCELLED_FZ_HIDDEN}

    public static final String FBCONNECT = "fbconnect";
    private final Logger logger = Logger.getLogger(getClass().getName());
    private FacebookProvider facebook = new FacebookProvider3();
    private volatile URI currentUri;
    private volatile CancelledState cancelled;
    private volatile boolean errorOccured = false;
    private volatile boolean pageLoadFinishProcessed;

    public MainFzViewController(FzView fzView) {
        super(fzView);
        fzView.getController().addObserver(this);
    }

    private void connectWithFacebook(JSONArray params) {
        // params holds the callback path at index 0 and an array of scope strings at index 1; a
        // malformed array is only logged and no callback is invoked. The context is cast to
        // Activity, so it must be one.
        getFzView().runOnUiThread(() -> {
            try {
                final String callback = params.getString(0);
                JSONArray scope = params.getJSONArray(1);
                String[] scopeParams = new String[scope.length()];

                for (int i = 0; i < scope.length(); ++i) {

                    scopeParams[i] = scope.getString(i);
                }

                facebook.authorize((Activity) getContext(), scopeParams, new FacebookCallback() {
                    @Override
                    public void onError() {
                        // A failed login passes JavaScript null to the callback.
                        executeJs(callbackInvocation(callback, "null"));
                    }

                    @Override
                    public void onSuccess() {
                        executeJs(callbackInvocation(callback,
                                JSONObject.quote(String.valueOf(facebook.getAccessToken()))));
                    }
                });
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "Unexpected json error", e);
            }
        });
    }

    /**
     * Walks a dotted path from window and calls its last segment: for callback "app.auth.done" it
     * resolves window.app.auth and calls done(a). The callback is JSON-quoted into a string
     * literal, while argument is inserted verbatim and must already be valid JavaScript. The
     * leading semicolon separates it from any preceding statement.
     */
    private static String callbackInvocation(String callback, String argument) {
        return ";(function(n,a){var o=window,p=n.split('.');"
                + "for(var i=0;i<p.length-1;i++){o=o[p[i]];}o[p[p.length-1]](a);})("
                + JSONObject.quote(callback) + "," + argument + ");";
    }

    private void onCancel() {
        cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewMain;
    }

    private void onPageFinishedImpl() {
        // Reveals the view only for an uncancelled load; otherwise the ready signal completes the
        // pending cancellation, and the loading indicator is hidden either way.
        if (cancelled == CancelledState.NOT_CANCELLED) {
            getFzView().runOnUiThread(() -> {
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getWebView().requestFocus(View.FOCUS_DOWN);
            });
        } else {
            onCancel();
        }
        getFzView().getControllerLoading().hide();
    }

    void cancelLoading() {
        // The view stays up; it is closed when onPageFinished or the ready message next sees this
        // state.
        cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
        getFzView().runOnUiThread(() -> getWebView().stopLoading());
    }

    @JavascriptInterface
    public void closeFunzay() {
        getFzView().runOnUiThread(() -> {
            try {
                JSWebView jsWebView = getWebView();
                jsWebView.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
                jsWebView.clearView();
                jsWebView.setVisibility(View.INVISIBLE);
                jsWebView.requestLayout();
                jsWebView.freeMemory();
                pauseWebView();
                getFzView().getControllerEvent().unlockPushes();

                logger.log(Level.FINE, "closeFunzay");
                getFzView().getObservable().onHide();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", e);
            }
        });
    }

    @Override
    protected void command(String command, JSONArray params) {
        super.command(command, params);
        if (command.equals(FBCONNECT)) {
            connectWithFacebook(params);
        }
    }

    @Override
    protected void executeJs(final String jsCode) {
        getFzView().runOnUiThread(() -> {
            String url = getFzView().getWebViewMain().getUrl();
            if (url != null && !url.equals("")) {
                MainFzViewController.super.executeJs(jsCode);
            }
        });

    }

    /**
     * With a 720x1280 frame, densityDpi 320 and comeFrom "Menu", this resolves
     * ?frameWidth=720&frameHeight=1280&density=320&comeFrom=gameMenu#location against the host; a
     * null comeFrom leaves comeFrom=game.
     */
    URI getMainViewUri(Constants.Location location, String comeFrom) throws URISyntaxException, RemoteException {
        URI mainUri = new URI(getFzView().getFzService().getHost());
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        if (comeFrom == null) {
            comeFrom = "";
        }
        // The sizes are passed as strings so MessageFormat prints them without locale digit
        // grouping such as 1,080.
        int frameWidth = getFzView().getWidthMeasured();
        int frameHeight = getFzView().getHeightMeasured();
        return mainUri.resolve(MessageFormat.format("?frameWidth={0}&frameHeight={1}&density={2}&comeFrom=game{3}#{4}",
                String.valueOf(frameWidth),
                String.valueOf(frameHeight),
                dm.densityDpi,
                comeFrom,
                location));

    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the main view is visible, closing it.
        if (getWebView().getVisibility() == View.VISIBLE) {
            closeFunzay();
            return true;
        }
        return false;
    }

    @Override
    public void onErrorOccured(JSWebView view, String description, int errorCode) {
        // Only errors whose description contains the current host, during an uncancelled load, are
        // handled. Setting errorOccured makes later onPageFinished calls only hide the loading
        // indicator.
        if (description.contains(currentUri.getHost()) && cancelled == CancelledState.NOT_CANCELLED) {
            if (errorCode == 401) {
                retry();
            }
            errorOccured = true;
            getFzView().showMessage(getContext().getResources().getString(R.string.error_while_loading));
            closeFunzay();
        }
    }

    @Override
    public void onJsMessage(String triggerClass, String triggerMethod) {
        // Readiness arrives as this class's simple name plus main_view_ready.
        if (triggerClass.equals(getClass().getSimpleName()) && triggerMethod.equals("main_view_ready")) {
            onPageFinishedImpl();
        }
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        if (!errorOccured) {
            // Handled once per showFunzai, for the first finish on the current host; it only
            // completes a cancelLoading request, since revealing is left to the ready message.
            if (url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
                pageLoadFinishProcessed = true;
                if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                    onCancel();
                }
            }
        } else {
            getFzView().getControllerLoading().hide();
        }
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {

    }

    @JavascriptInterface
    public void openURL(String openUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(openUrl));
            getContext().startActivity(intent);
            logger.log(Level.FINE, "openUrl");
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Some error at MainFzViewController.openURL", e);
        }
    }

    @JavascriptInterface
    public void runApp(String packageName) {
        try {
            logger.log(Level.FINE, "runAp " + packageName);
            Context ctx = getContext();
            PackageManager mgr = ctx.getPackageManager();
            Intent launchIntent = mgr.getLaunchIntentForPackage(packageName);
            ctx.startActivity(launchIntent);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Some error at MainFzViewController.runApp", e);
        }
    }

    public void showFunzai(Constants.Location location, String comeFrom) {
        // All per-load flags are reset before loading so callbacks are judged against this load.
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
        pageLoadFinishProcessed = false;
        JSWebView jsWebView = getWebView();
        resumeWebView();
        getFzView().getControllerEvent().lockPushes();
        try {
            // currentUri is set before loading because the error and finish callbacks compare its
            // host.
            currentUri = getMainViewUri(location, comeFrom);
            jsWebView.loadUrlWithAjax(currentUri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error occured on showFunzai", e);
            getFzView().getControllerLoading().hide();
        }
    }

}

/*
 * Runs the invisible hidden page that receives script calls and asks for events to be shown. Once
 * FzService has logged in, loadPage resolves HIDDEN_PATH against the service's host and loads it
 * on the UI thread. Until that load succeeds, executeJsSafely queues scripts, and a successful
 * load runs them in order. The page's showEvent command is resolved against the same host and
 * handed to the event controller.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The invisible view: once the service has logged in it loads host + HIDDEN_PATH, whose scripts
 * (jsBridge) take the calls of executeJsSafely and ask for events to be shown.
 */
class HiddenFzViewController extends BaseFzViewController implements JSWebViewListener {
    public static final String COMMAND_SHOW_EVENT = "showEvent";

    private final Logger logger = Logger.getLogger(getClass().getName());
    // scripts waiting for the page; guarded by itself, as is pageLoaded
    private final List<String> pendingJs = new ArrayList<String>();
    private boolean pageLoaded = false;

    public HiddenFzViewController(FzView fzView) {
        super(fzView);
        // The page needs the logged-in session, so loading is queued behind login rather than
        // started now.
        fzView.getController().submitToAfterLoginExecutor(this::loadPage);
    }

    private void loadPage() {
        try {
            // Any failure here, such as a null service, a null host or a malformed host, is caught
            // below and only logged, so the page then never loads and scripts keep queueing.
            final URI uri = new URI(getFzView().getFzService().getHost()).resolve(Constants.HIDDEN_PATH);
            getFzView().runOnUiThread(() -> getWebView().loadUrlWithAjax(uri, new JSWebOnLoadCallbackSuccess() {
                @Override
                public void onLoadFailure() {
                    logger.log(Level.WARNING, "The hidden page could not be loaded: " + uri);
                }

                @Override
                public void onLoadSuccess() {
                    // Only a successful load flushes the queue; after onLoadFailure, pageLoaded
                    // stays false and queued scripts wait.
                    runPendingJs();
                }
            }));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at HiddenFzViewController.loadPage", e);
        }
    }

    private void runPendingJs() {
        // Setting pageLoaded and draining the queue under the same lock as executeJsSafely means
        // no script can be queued after the drain and then left unrun.
        synchronized (pendingJs) {
            pageLoaded = true;
            for (String js : pendingJs) {
                executeJs(js);
            }
            pendingJs.clear();
        }
    }

    /**
     * Runs js in the hidden page once it has loaded; until then it waits in a queue.
     */
    void executeJsSafely(String js) {
        synchronized (pendingJs) {
            if (pageLoaded) {
                executeJs(js);
            } else {
                pendingJs.add(js);
            }
        }
    }

    @Override
    protected void command(String command, JSONArray params) {
        super.command(command, params);
        if (command.equals(COMMAND_SHOW_EVENT)) {
            try {
                // params[0] is a path resolved against the host, for example "event/7" against
                // host "h/" giving "h/event/7"; params[1] goes to showEvent as given. A missing
                // parameter or bad URI is logged and ignored.
                String eventUrl = new URI(getFzView().getFzService().getHost()).resolve(params.getString(0)).toString();
                getFzView().getControllerEvent().showEvent(eventUrl, params.getString(1));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Invalid showEvent command: " + params, e);
            }
        }
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewHidden;
    }

    @Override
    public boolean onBackPressed() {
        // The hidden page never consumes the back key.
        return false;
    }

    @Override
    public void onErrorOccured(JSWebView view, String failingUrl, int errorCode) {
        logger.log(Level.WARNING, "Error " + errorCode + " loading " + failingUrl);
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }
}

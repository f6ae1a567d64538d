/*
 * Base for the controllers that drive the library's web views. It exposes methods to page
 * JavaScript and runs JavaScript back in the view that each subclass names through getWebViewId.
 * Scripts either call the annotated methods directly or send a JSON command of the form {"method":
 * ..., "params": [...]}, which command parses and dispatches to a stored-value lookup or to
 * running code in the main or hidden controller's view. Running a script is always posted to the
 * UI thread, because bridge calls arrive on a different thread from the one that owns the WebView.
 * Stored values go through IoHelper properties, and event counts, rewards and messages are
 * forwarded to the FzView's observable or controller.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFzViewController extends FzViewController {
    /**
     * Keys read from the command JSON object; params must be a JSON array.
     */
    public static final String COMMAND_METHOD_NAME = "method";

    public static final String COMMAND_PARAMS = "params";

    /**
     * Command names accepted by command(String, JSONArray); any other name is ignored.
     */
    public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
    public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
    public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";

    private final Logger logger = Logger.getLogger(getClass().getName());

    public BaseFzViewController(FzView fzView) {
        super(fzView);
    }

    private void executeJSInMainWebView(JSONArray jsonArray) {
        executeJsInWebView(jsonArray, getFzView().getControllerMain());
    }

    private void executeJsInHiddenWebView(JSONArray jsonArray) {
        executeJsInWebView(jsonArray, getFzView().getControllerHidden());
    }

    /**
     * params[0] is the property key and params[1] is the name of a JavaScript function, which is
     * called with the value as a string. A missing key passes the string 'null', not JavaScript
     * null. For example, key "k" stored as it's produces ";cb('it\'s');".
     */
    private void persistentStorageGet(final JSONArray params) {
        try {
            String key = params.getString(0);
            String value = IoHelper.getProperty(getFzView().getContext(), key, "null");
            // escape the value so it stays inside the single-quoted JS string literal
            if (value != null) {
                // Backslashes are escaped first, so the backslashes added for quotes and line
                // breaks are not doubled again.
                value = value.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
            }

            // The leading ";" ends any statement the page left open before the call.
            StringBuffer codeString = new StringBuffer()
                .append(";")
                .append(params.getString(1))
                .append("('")
                .append(value)
                .append("');");
            // Runs in this controller's own web view, so the callback must exist in that page.
            executeJs(codeString.toString());

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", e);
        }
    }

    /*
     * Commands interface
     */
    @JavascriptInterface
    public void command(final String jsonString) {
        // Malformed JSON, or a missing "method" or "params" key, is logged and nothing is
        // dispatched.
        try {
            final JSONObject json = new JSONObject(jsonString);
            command(json.getString(COMMAND_METHOD_NAME), json.getJSONArray(COMMAND_PARAMS));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Invalid command: " + jsonString, e);
        }
    }

    /**
     * Names are matched exactly against the three command constants; subclasses can override this
     * to add more commands.
     */
    protected void command(final String command, final JSONArray jsonArray) {
        logger.log(Level.FINE, "command: calling method " + command);
        if (command.equals(COMMAND_PERSISTENT_STORAGE_GET)) {
            persistentStorageGet(jsonArray);
        } else if (command.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
            executeJsInHiddenWebView(jsonArray);
        } else if (command.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
            executeJSInMainWebView(jsonArray);
        }
    }

    protected void executeJs(final String jsCode) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up through getWebViewId on each run, so each subclass targets
                // its own WebView.
                JSWebView webView = getFzView().findViewById(getWebViewId());
                webView.executeJs(jsCode);
            }
        });
    }

    /**
     * params[0] is the code, and it runs in the given controller's view rather than this one. This
     * lets a page in one web view script another.
     */
    protected void executeJsInWebView(JSONArray jsonArray, BaseFzViewController baseFzViewController) {
        try {
            baseFzViewController.executeJs(jsonArray.getString(0));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", e);
        }
    }

    protected Context getContext() {
        return getFzView().getContext();
    }

    /*
     * JavaScript interface
     */
    @JavascriptInterface
    public void onEventsCountChange(int eventsCount) {
        logger.log(Level.FINE, "Events count changed: " + eventsCount);
        // The count is persisted before observers are notified, so a later getNumberOfEvents
        // returns the same number.
        IoHelper.setProperty(getContext(), Constants.EVENTS_NUMBER,
                Integer.toString(eventsCount));

        getFzView().getObservable().onEventsCountChange(eventsCount);
    }

    @JavascriptInterface
    public void onJsMessage(String message) {
        logger.log(Level.FINE, "JsMessage: " + message);
        // Tags the message with the subclass's simple name so observers can tell which view sent
        // it.
        getFzView().getController().onJsMessage(getClass().getSimpleName(), message);
    }

    @JavascriptInterface
    public void persistentStorageSet(String key, String value) {
        logger.log(Level.WARNING, "persistentStorageSet " + key);
        IoHelper.setProperty(getFzView().getContext(), key, value);
    }

    @JavascriptInterface
    public void queueNotification(String message) {
        getFzView().getControllerNotification().showNotification(message);
        logger.log(Level.WARNING, "queueNotification");
    }

    @JavascriptInterface
    public void retry() {
        logger.log(Level.FINE, "retry");

        // Asks the system to start FzService; if it is already running, Android only delivers the
        // new intent to it.
        Context context = getFzView().getContext();
        Intent serviceIntent = new Intent(context,
                FzService.class);
        context.startService(serviceIntent);
    }

    @JavascriptInterface
    public void setResource(String resource, int amount) {
        logger.log(Level.FINE, "setResourceString" + resource + amount);
        // Forwards the resource name and amount to the observable's reward listeners.
        getFzView().getObservable().onUserReward(resource, amount);
    }

    @JavascriptInterface
    public void showFunzay(String location) {
        try {
            getFzView().showFunzay(new Constants.Location(location));
        } catch (FzNotReadyException e) {
            logger.log(Level.SEVERE, "Showing funzay from javascript while fz is not connected");
        }
    }

    @JavascriptInterface
    public void showFunzay(String location, String htmlLoading) {
        try {
            getFzView().showFunzay(new Constants.Location(location), htmlLoading);
        } catch (FzNotReadyException e) {
            logger.log(Level.SEVERE, "Showing funzay from javascript while fz is not connected");
        }
    }

}

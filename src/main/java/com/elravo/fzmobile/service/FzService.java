/*
 * A started and bound Android service that logs in to the Fz server and keeps the session. Each
 * onStartCommand starts a login thread unless one is already running. The thread requests host +
 * LOGIN_PATH with the device parameters and saves the cookie store on status 200. Views bind to it
 * and ask through FzBinder whether it is alive or logged in, and for the host. The cookies saved
 * by one login are restored in onCreate, and the store is handed to HttpManager so later requests
 * carry the session.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Logs in to the Fz server. Each start (startService) logs in again; the session cookies live in
 * HttpManager's cookie store, are saved after a login and loaded again when the service is created.
 */
public class FzService extends Service {
    private static final String LOGIN_PATH = "login";

    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * The one store shared with HttpManager; loadCookies fills it and login's response adds to it.
     */
    private final BasicCookieStore cookieStore = new BasicCookieStore();
    private final IBinder binder = new FzBinder();
    private final Object loginLock = new Object();
    /**
     * Guarded by loginLock; it keeps at most one login thread running.
     */
    private boolean loggingIn = false;
    /**
     * Volatile, because the binder reads it on the callers' threads while the service's own
     * lifecycle writes it.
     */
    private volatile boolean alive = true;
    private volatile boolean loggedIn = false;

    private class FzBinder extends Binder implements FzServiceInterface {
        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public boolean isLoggedIn() {
            return loggedIn;
        }

        @Override
        public String getHost() {
            return FzService.this.getHost();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved cookies go into the store before HttpManager gets it, so the first requests
        // already carry the restored session.
        loadCookies();
        HttpManager.getInstance().setCookieStore(cookieStore);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (loginLock) {
            // A start that arrives while a login runs is ignored, so repeated startService calls
            // do not send overlapping logins.
            if (!loggingIn) {
                loggingIn = true;
                alive = true;
                new Thread(this::login).start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that start
        // triggers a new login.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    private String getHost() {
        return IoHelper.getProperty(this, Constants.KEY_HOST, Constants.DEFAULT_HOST);
    }

    private void login() {
        boolean success = false;
        try {
            HttpManager httpManager = HttpManager.getInstance();
            // Set again here so the login's response cookies go into this store, the one saved
            // just below.
            httpManager.setCookieStore(cookieStore);
            String url = new URI(getHost()).resolve(LOGIN_PATH).toString();
            HttpResponseData response = httpManager.executeHttpGet(url, loginParams(this));
            // Only status 200 counts; for example a 403 leaves success false and loggedIn false,
            // while alive stays true.
            success = response.returnCode == 200;
            if (success) {
                // The store's cookies are copied into an ArrayList, the type loadCookies reads
                // back.
                IoHelper.saveObject(this, Constants.KEY_XLD_COOKIE, new ArrayList<Cookie>(cookieStore.getCookies()));
            } else {
                logger.log(Level.WARNING, "Fz login refused: " + response.returnCode);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Fz login failed: " + e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fz login failed", e);
        } finally {
            // Runs on every outcome, exceptions included, so loggingIn is always released and the
            // next start can log in again.
            synchronized (loginLock) {
                loggedIn = success;
                loggingIn = false;
            }
        }
    }

    private static List<HttpRequestParam> loginParams(Context context) {
        List<HttpRequestParam> params = new ArrayList<HttpRequestParam>();
        params.add(new HttpRequestParam("deviceId", SystemHelper.getUniqueDeviceId(context)));
        params.add(new HttpRequestParam("deviceModel", SystemHelper.getDeviceModel()));
        params.add(new HttpRequestParam("osVersion", SystemHelper.getOsVersion()));
        params.add(new HttpRequestParam("language", SystemHelper.getLanguage()));
        params.add(new HttpRequestParam("locale", SystemHelper.getLocale()));
        params.add(new HttpRequestParam("version", Integer.toString(Constants.VERSION)));
        // supportId is sent only once the property has been stored; otherwise the parameter is
        // left out.
        String supportId = IoHelper.getProperty(context, FzController.SUPPORT_ID_KEY, null);
        if (supportId != null) {
            params.add(new HttpRequestParam("supportId", supportId));
        }
        return params;
    }

    private void loadCookies() {
        try {
            ArrayList<Cookie> cookies = IoHelper.loadObject(this, Constants.KEY_XLD_COOKIE);
            for (Cookie cookie : cookies) {
                cookieStore.addCookie(cookie);
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            logger.log(Level.WARNING, "Saved Fz cookies could not be read", e);
        }
    }
}

/*
 * Adapts the Facebook Android SDK's Facebook class to the library's FacebookProvider interface.
 * authorize lazily creates a single Facebook instance, throttles repeated attempts and opens the
 * login flow. It maps the listener's four outcomes onto the callback's success or error. The same
 * instance then answers getAccessToken and receives onActivityResult, so the hosting activity has
 * to forward its activity results here for login to finish.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elravo.fzmobile.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider3 implements FacebookProvider {
    // fields

    private volatile Facebook facebook;
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Time in milliseconds when the last login flow was started. Starting at 0 means the first
     * call always passes the 2000 ms check.
     */
    private long lastConnectTime = 0;


    // methods

    @Override
    public void authorize(final Activity activity, final String[] permissions, final FacebookCallback callback) {
        if (facebook == null) {
            facebook = new Facebook(Constants.FACEBOOK_APP_ID);
        }

        // A call within 2000 ms of the previous start is dropped without invoking the callback.
        // For example, a call at t=1500 after one at t=0 does nothing, while a call at t=2000
        // proceeds.
        if (System.currentTimeMillis() - lastConnectTime >= 2000) {
            lastConnectTime = System.currentTimeMillis();

            Facebook.DialogListener facebookListener = new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    callback.onSuccess();
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    callback.onError();
                }

                @Override
                public void onError(DialogError e) {
                    callback.onError();
                }

                @Override
                public void onCancel() {
                    // Cancellation is reported the same way as a failure, so the callback cannot
                    // tell the two apart.
                    callback.onError();
                }
            };

            try {
                ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                // For a singleInstance activity the SDK is given activity code -1, which makes it
                // use its dialog login rather than a separate activity whose result would have to
                // come back to this one.
                if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                    facebook.authorize(activity, permissions, -1, facebookListener);
                } else {
                    facebook.authorize(activity, permissions, facebookListener);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // unexpected state, simple authorize

                logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
                // If the launch mode cannot be read, this falls back to the default overload so
                // the login still starts.
                facebook.authorize(activity, permissions, facebookListener);
            }
        }

    }

    @Override
    public String getAccessToken() {
        return facebook == null ? null : facebook.getAccessToken();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any authorize call are ignored.
        if (facebook != null) {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
}

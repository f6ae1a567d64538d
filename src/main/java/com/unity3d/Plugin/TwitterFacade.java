package com.unity3d.Plugin;

import android.app.Activity;
import android.widget.Toast;

public class TwitterFacade {

    /** Shows the message as a long toast; safe to call from any thread. */
    public static void OnToastMessage(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

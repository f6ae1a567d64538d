package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Connects the player with Facebook for the Fz pages.
 */
public interface FacebookProvider {

    void authorize(Activity activity, String[] permissions, FacebookCallback callback);

    String getAccessToken();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

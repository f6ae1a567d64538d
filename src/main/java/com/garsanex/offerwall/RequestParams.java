package com.garsanex.offerwall;

import android.content.Context;
import android.provider.Settings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The query that identifies the app and the device in every offer wall request. */
final class RequestParams {
    private static String urlParams = "";

    private RequestParams() {
    }

    /** The secret key only signs requests (OfferList); it is never sent. */
    static void prepare(Context context, String appId, String secretKey, String guid) {
        String params = "app_id=" + encode(appId) + "&platform=android";
        if (guid != null && !guid.isEmpty()) {
            params += "&guid=" + encode(guid);
        } else {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params += "&device_id=" + encode(deviceId);
        }
        urlParams = params;
    }

    static String getURLParams() {
        return urlParams;
    }

    static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

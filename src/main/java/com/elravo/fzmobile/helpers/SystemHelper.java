/*
 * Reads device and locale facts from Android and the JVM, and derives a device identifier by
 * hashing several of them together. sleep wraps Thread.sleep and keeps the interrupt status.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SystemHelper {

    public static String getDeviceModel() {
        StringBuilder buf = new StringBuilder();
        buf.append(Build.BRAND).append(" ").append(Build.MODEL);
        return buf.toString();
    }

    public static String getLanguage() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

    /**
     * Locale.toString joins language and country with an underscore, e.g. en_US, whereas
     * getLanguage gives just en.
     */
    public static String getLocale() {
        Locale current = Locale.getDefault();
        return current.toString();
    }

    public static String getMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUniqueDeviceId(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        // Concatenates the telephony device id, ANDROID_ID and the Wi-Fi MAC, where a null part is
        // appended as the text null. The MD5 of the default-charset bytes becomes 32 lowercase hex
        // characters.
        StringBuilder sb = new StringBuilder();
        sb.append(((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId());
        sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        sb.append(getMac(context));
        byte[] bytes = DigestUtils.md5(sb.toString().getBytes());
        return new String(Hex.encodeHex(bytes));
    }

    public static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep may
            // end early.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Performs blocking GETs for the offer wall. The URL goes through toValidUrl first, and the whole
 * body is read as UTF-8 text. null stands for every failure, whether it is an exception or a
 * non-2xx status, so callers run it off the main thread, as OfferList does on its own thread.
 */
package com.garsanex.offerwall;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

final class URLConnect {

    private URLConnect() {
    }

    /** One GET of url + params: the body, or null on failure or an error status. */
    static String connectToURLGet(String url, String params, int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(toValidUrl(url + params)).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e("URLConnect", "GET " + url + " answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.e("URLConnect", "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Percent-encodes what a URL can't hold (e.g. a space or a quote), keeping the query's own
     * separators and escapes that are already there.
     */
    static String toValidUrl(String url) {
        StringBuilder out = new StringBuilder();
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // A percent sign is kept only when two hex digits follow it, so "%41" stays as it is
            // while "100%" becomes "100%25".
            boolean escape = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
            // Printable ASCII passes through except the listed characters, so a space becomes
            // "%20" and '#' becomes "%23"; each byte of a multibyte character is escaped, so "é"
            // becomes "%C3%A9".
            if (escape || (b > 32 && b < 127 && "\"<>\\^`{|}%#".indexOf(b) < 0)) {
                out.append((char) b);
            } else {
                out.append(String.format("%%%02X", b));
            }
        }
        return out.toString();
    }

    private static boolean isHex(byte b) {
        // Character.digit accepts 0-9, a-f and A-F here.
        return Character.digit(b, 16) >= 0;
    }
}

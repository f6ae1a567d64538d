package com.elravo.myrailway;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests on background threads. The listener is called on that thread.
 */
public class RequestManager {
	private static final RequestManager INSTANCE = new RequestManager();

	public interface RequestListener {
		boolean getCancelFlag();

		void onSuccess(int code, byte[] body);

		/** Called with all that has been read so far, as data arrives. */
		void onDataReceived(ByteArrayOutputStream data);

		void onFailure();
	}

	public static RequestManager instance() {
		return INSTANCE;
	}

	/** GETs url + params, trying up to `retries` more times on failure; a cancelled request calls nothing. */
	public void sendGetRequest(final String url, final String params, final int timeoutMs, final int retries,
			final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				for (int attempt = 0; attempt <= retries; attempt++) {
					if (listener.getCancelFlag()) {
						return;
					}
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					int code = get(url + params, timeoutMs, data, listener);
					if (listener.getCancelFlag()) {
						return;
					}
					if (code >= 200 && code < 300) {
						listener.onSuccess(code, data.toByteArray());
						return;
					}
				}
				listener.onFailure();
			}
		}).start();
	}

	/** The status code, or -1 when the request failed or was cancelled. */
	private static int get(String url, int timeoutMs, ByteArrayOutputStream data, RequestListener listener) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				return code;
			}
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (listener.getCancelFlag()) {
						return -1;
					}
					data.write(buffer, 0, n);
					listener.onDataReceived(data);
				}
			} finally {
				in.close();
			}
			return code;
		} catch (Exception e) {
			ESLog.e("RequestManager", "GET " + url + " failed: " + e);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

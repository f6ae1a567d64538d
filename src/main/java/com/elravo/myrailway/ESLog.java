/*
 * Routes the project's logging to android.util.Log, at the same level as each method's name; only
 * the one-argument d uses the fixed TAG.
 */
package com.elravo.myrailway;

import android.util.Log;

/**
 * The project's logging calls, written to android.util.Log.
 */
public class ESLog {
	private static final String TAG = "RailroadJava";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}
}

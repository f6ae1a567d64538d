package com.elravo.myrailway;

import android.content.Context;

/**
 * The app's own saved Facebook session data.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}

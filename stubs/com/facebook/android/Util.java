package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the old Facebook SDK's helpers (the service is not reachable here). */
public class Util {
	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}
}

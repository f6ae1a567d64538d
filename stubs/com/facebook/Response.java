package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's request answer (the service is not reachable here). */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : new GraphObject(json);
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? error : graphObject.getInnerJSONObject()) + "}";
	}
}

package com.facebook;

/** Stand-in for the Facebook SDK's request error (the service is not reachable here). */
public class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + message + "}";
	}
}

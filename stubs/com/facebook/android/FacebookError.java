package com.facebook.android;

/** Stand-in for the old Facebook SDK's error (the service is not reachable here). */
public class FacebookError extends RuntimeException {
}

package com.facebook.android;

/** Stand-in for the old Facebook SDK's dialog error (the service is not reachable here). */
public class DialogError extends Throwable {
}

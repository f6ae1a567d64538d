package com.facebook;

/** Stand-in for the Facebook SDK's settings (the service is not reachable here): it logs nothing. */
public class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}

package com.facebook;

/** Stand-in for the Facebook SDK's logging switches (the service is not reachable here). */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}

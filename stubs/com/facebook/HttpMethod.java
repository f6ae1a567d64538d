package com.facebook;

/** Stand-in for the Facebook SDK's request methods (the service is not reachable here). */
public enum HttpMethod {
	GET, POST, DELETE
}

package com.facebook;

/** Stand-in for the Facebook SDK's session states (the service is not reachable here). */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}

package com.facebook;

/** Stand-in for the Facebook SDK's error type (the service is not reachable here). */
public class FacebookException extends RuntimeException {
}

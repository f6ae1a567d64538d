package com.elravo.fzmobile.exceptions;

/**
 * Thrown when the Fz service stops before it has logged in.
 */
public class ServiceStoppedException extends Exception {

    public ServiceStoppedException(String message) {
        super(message);
    }
}

package com.elravo.fzmobile.exceptions;

/**
 * Thrown when the Fz layer is asked to show something while its service is not there or not alive.
 */
public class FzNotReadyException extends Exception {

    public FzNotReadyException(String message) {
        super(message);
    }
}

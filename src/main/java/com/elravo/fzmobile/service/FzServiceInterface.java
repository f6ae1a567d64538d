package com.elravo.fzmobile.service;

import android.os.RemoteException;

/**
 * What FzService answers to the views bound to it.
 */
public interface FzServiceInterface {

    /** False once the service has been destroyed; a failed login leaves it alive. */
    boolean isAlive() throws RemoteException;

    boolean isLoggedIn() throws RemoteException;

    /** The Fz server's address. */
    String getHost() throws RemoteException;
}

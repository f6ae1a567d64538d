package com.elravo.fzmobile.fzview.observer;

/**
 * Hears the pages' onJsMessage calls, with the simple name of the controller that got them.
 */
public interface PrivateEventsObserver {

    void onJsMessage(String triggerClass, String message);
}

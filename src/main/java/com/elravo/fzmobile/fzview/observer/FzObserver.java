package com.elravo.fzmobile.fzview.observer;

/**
 * What the game hears from the Fz layer; registered through FzView.getObservable().
 */
public interface FzObserver {

    void onEventsCountChange(int eventsCount);

    void onHide();

    void onShow();

    void onUserReward(String title, int amount);
}

/*
 * Broadcasts FzObserver events (event-count changes, show, hide and user rewards) to every
 * registered observer. Storage is delegated to a BaseObservable, and each notify method loops over
 * its observer set.
 */
package com.elravo.fzmobile.fzview.observer;

public class FzObservableImpl {

    private BaseObservable<FzObserver> observable = new BaseObservable<FzObserver>();

    public void addObserver(FzObserver observer) {
        observable.addObserver(observer);
    }

    public void removeObserver(FzObserver observer) {
        observable.removeObserver(observer);
    }

    public void onEventsCountChange(int eventsCount) {
        // Observers are called in the order they were added, on the caller's thread; one that
        // throws stops delivery to those after it.
        for (FzObserver observer : observable.getObservers()) {
            observer.onEventsCountChange(eventsCount);
        }
    }

    public void onHide() {
        for (FzObserver observer : observable.getObservers()) {
            observer.onHide();
        }
    }

    public void onShow() {
        for (FzObserver observer : observable.getObservers()) {
            observer.onShow();
        }
    }

    public void onUserReward(String title, int amount) {
        for (FzObserver observer : observable.getObservers()) {
            observer.onUserReward(title, amount);
        }
    }

}

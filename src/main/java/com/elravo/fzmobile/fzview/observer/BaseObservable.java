/*
 * Keeps a thread-safe set of observers that notifiers walk through getObservers.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseObservable<T> implements Observable<T> {

    /**
     * Copy-on-write, so a loop over getObservers sees a snapshot and tolerates adds or removes
     * made during a notification.
     */
    private Set<T> observers = new CopyOnWriteArraySet<T>();

    @Override
    public void addObserver(T observer) {
        assert !observers.contains(observer);
        observers.add(observer);
    }

    @Override
    public void removeObserver(T observer) {
        assert observers.contains(observer);
        observers.remove(observer);
    }

    public Set<T> getObservers(){
        return observers;
    }

}

package com.elravo.fzmobile.common;

/**
 * Something observers can register with.
 */
public interface Observable<T> {

    void addObserver(T observer);

    void removeObserver(T observer);
}

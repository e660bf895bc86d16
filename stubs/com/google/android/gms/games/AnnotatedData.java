/*
 * Stand-in for Google Play Games' AnnotatedData (play-services-games): data loaded from the service.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}

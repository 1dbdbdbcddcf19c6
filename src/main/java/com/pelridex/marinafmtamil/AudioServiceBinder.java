package com.pelridex.marinafmtamil;

import android.os.Binder;

/**
 * Binder for a local service: the client takes the running service from it.
 */
public class AudioServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Holds the service itself; getService returns that same instance.
     */
    public AudioServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

/*
 * Wraps one service instance, which a client in the same process gets back through getService
 * without IPC.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

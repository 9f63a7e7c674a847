package com.garlevel.dua;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the service to the bound client.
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

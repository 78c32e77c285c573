/*
 * Holds one service object of any type, fixed at construction, inside the Binder returned to
 * clients that bind.
 */
package com.ixbemex.app;

import android.os.Binder;

/**
 * A bound client in this process gets the service itself through getService.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

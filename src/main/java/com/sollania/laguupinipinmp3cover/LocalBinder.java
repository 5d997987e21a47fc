package com.sollania.laguupinipinmp3cover;

import android.os.Binder;

/**
 * Hands a client bound in the app's own process the service object itself.
 */
public class LocalBinder<T> extends Binder
{
    /**
     * A client in another process gets a proxy and cannot cast it to this class.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}

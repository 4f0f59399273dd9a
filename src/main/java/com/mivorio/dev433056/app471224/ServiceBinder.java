/*
 * Holds the service weakly, so a client keeping the binder does not keep the service alive, and
 * get() may return null.
 */
package com.mivorio.dev433056.app471224;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

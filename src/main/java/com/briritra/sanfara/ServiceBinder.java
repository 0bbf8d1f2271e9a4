/*
 * A bound client calls serviceReference.get() to reach the service; it returns null once the
 * service is garbage-collected, so callers must check.
 */
package com.briritra.sanfara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: a weak reference back to the service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it through
 * serviceRef.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The reference is weak, so the binder does not keep the service alive. get() returns null
     * once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

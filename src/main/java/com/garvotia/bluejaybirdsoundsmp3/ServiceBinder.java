/*
 * Holds the service weakly, so a client keeping the binder does not keep the service alive; get()
 * can then return null.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service it is bound to.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}

package com.mivorio.dev695794.app748930;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's local services: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

package com.dralerio.djremixaw;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service of this process hands its bound clients: it holds the service itself,
 * weakly, so that a client calls it directly.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}

/*
 * Wraps a service in a weak reference for bound clients, whose serviceReference.get() returns null
 * once the service has been collected.
 */
package com.mivorio.dev451595.app411771;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds only a weak
 * reference to its service, so a bound client doesn't keep a destroyed service alive.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

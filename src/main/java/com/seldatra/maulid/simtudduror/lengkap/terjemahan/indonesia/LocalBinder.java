package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: a bound client takes the service
 * itself from serviceRef. The reference is weak so a client that outlives the service does not
 * keep it alive.
 */
public class LocalBinder extends Binder {

    /**
     * get() returns null once the service has been collected, so each client must check before
     * use.
     */
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}

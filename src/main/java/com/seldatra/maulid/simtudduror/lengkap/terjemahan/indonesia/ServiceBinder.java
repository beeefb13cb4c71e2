package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Service;

/**
 * The LocalBinder of a service of type T.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

    /**
     * Only adds the type bound; the service goes to LocalBinder unchanged.
     */
    public ServiceBinder(T service) {
        super(service);
    }
}

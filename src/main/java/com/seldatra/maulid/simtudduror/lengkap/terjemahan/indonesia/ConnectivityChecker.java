package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. It takes no context: it uses the one MainApplication
 * keeps.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when there is an active network and it is connected; false when there is none, when
     * the connectivity service cannot be reached, or before the application has been created (no
     * context).
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        // The context is null until MainApplication has been created.
        Context context = MainApplication.getContext();
        if (context == null) {
            return false;
        }
        // On Android 12 and later, getActiveNetworkInfo is deprecated, hence the suppression on
        // this method.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo;
        try {
            networkInfo = manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state cannot be read, so the network counts as
            // unavailable.
            return false;
        }
        // An active network may still be connecting; only a connected one counts.
        return networkInfo != null && networkInfo.isConnected();
    }
}

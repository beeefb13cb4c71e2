package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * Told each time an entry of an audio cache changes status.
 */
public interface StatusListener {
    /**
     * status is the new status of the entry, not its previous one.
     */
    void onStatusChanged(String itemKey, CacheItem.Status status);
}

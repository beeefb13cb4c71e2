package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * Marks a party to the audio cache service; the service itself is one. It has no callbacks.
 */
public interface CacheServiceListener {
}

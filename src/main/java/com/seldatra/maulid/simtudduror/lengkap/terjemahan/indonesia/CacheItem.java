package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * One entry of an audio cache, keyed by the track's uri. cached means the entry is kept: its file
 * was downloaded and is not dropped when the cache is full.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new entry starts not kept.
     */
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * The file's name inside the cache folder, and its full path.
     */
    public String fileName = "";
    public String path = "";
    /**
     * The saved playback position in the track, in milliseconds.
     */
    public int progress;

    /**
     * A new entry that is not cached and has no file; returned for keys the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller can change it without touching any other
        // entry.
        return new CacheItem();
    }
}

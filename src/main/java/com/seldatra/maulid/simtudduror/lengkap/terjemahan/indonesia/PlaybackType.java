package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * How remote tracks are played: streamed as they play, or downloaded first.
 */
public enum PlaybackType {
    /**
     * valueOf accepts only these exact names; any other string throws.
     */
    STREAM, DOWNLOAD
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * What the playlist manager last did with the playlist; it is kept in its preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the status saved under the old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

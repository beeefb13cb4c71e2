package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

/**
 * Null-safe comparison of field values.
 */
public final class EqualityHelper {

    private EqualityHelper() {
    }

    /**
     * True when both are null, or when a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        if(a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, so no two of them share one and replace each
 * other.
 */
public final class RequestCodes {

    /**
     * Starts above the fixed codes the screens use themselves (1 to 3 and 50).
     */
    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    /**
     * A new request code, one higher than the one before; safe to call from any thread.
     */
    public static int next() {
        // The first call returns 101. The counter lives in a static field, so codes are unique
        // within one process run only.
        return lastCode.incrementAndGet();
    }
}

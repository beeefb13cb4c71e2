package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import java.util.Locale;

/**
 * Formats track positions and durations for the player's time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour up, e.g. 0 gives "0:00", 65000 gives
     * "1:05" and 3723000 gives "1:02:03". Parts of a second are dropped; a negative time counts
     * as 0.
     */
    public static String format(int milliseconds) {
        int totalSeconds = milliseconds > 0 ? milliseconds / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if(hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * Holds the name of a PlaybackType constant, e.g. "STREAM".
     */
    private static final String KEY_PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    /**
     * The saved playback type; STREAM when none is saved or the saved name is not a known type.
     */
    public static PlaybackType getPlaybackType(Context context) {
        // A null context gives the default rather than failing.
        if(context == null) {
            return PlaybackType.STREAM;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString(KEY_PLAYBACK_TYPE, null);
        if(name == null) {
            return PlaybackType.STREAM;
        }
        try {
            // valueOf is case-sensitive and throws for a name no constant has; those names also
            // fall back to STREAM.
            return PlaybackType.valueOf(name);
        } catch(IllegalArgumentException e) {
            return PlaybackType.STREAM;
        }
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's details for the track-info dialog: one for
 * asset tracks, one for remote files and one for live streams. The screen keeps whichever task
 * runs in one field, so it can cancel it when the progress dialog is cancelled or the screen goes
 * away. P is what the task reads from (a descriptor or a url).
 *
 * Each task does its work in doInBackground, keeps the result in its own fields and hands it to
 * its listener on the main thread. A cancelled task reports nothing, even when its work had
 * already finished.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Receives a track's details on the main thread. Missing values are empty strings, never
     * null; a track whose details could not be read reports four empty strings.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reports the result unless the task was cancelled. AsyncTask calls onCancelled instead of
     * this method once cancel was called before the work finished; the check here also drops a
     * result when cancel came in between.
     */
    @Override
    protected final void onPostExecute(Void result) {
        if(!isCancelled()) {
            report();
        }
    }

    /**
     * Hands the result kept by doInBackground to the listener; runs on the main thread, and never
     * after the task was cancelled.
     */
    protected abstract void report();

    /**
     * The value of one metadata key, or "" when the retriever has none (or fails to read it).
     */
    static String extract(MediaMetadataRetriever retriever, int key) {
        String value = null;
        if(retriever != null) {
            try {
                value = retriever.extractMetadata(key);
            } catch(RuntimeException e) {
                value = null;
            }
        }
        return value != null ? value : "";
    }

    /**
     * Frees the retriever's native resources; failures here are of no use to anyone and are
     * ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        if(retriever != null) {
            try {
                retriever.release();
            } catch(Exception e) {
                // Nothing more can be done with a retriever that fails to release.
            }
        }
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's details for the track-info dialog: one for
 * asset tracks, one for remote files and one for live streams. The screen keeps whichever task
 * runs in one field, so it can cancel it when the progress dialog is cancelled or the screen goes
 * away. P is what the task reads from (a descriptor or a url).
 *
 * The title, album, artist and year are read with a MediaMetadataRetriever in the background and
 * handed to the listener on the main thread. A cancelled task reports nothing, even when its work
 * had already finished.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Receives a track's details on the main thread. Missing values are empty strings, never
     * null; a track whose details could not be read reports four empty strings.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;
    private String title = "";
    private String album = "";
    private String artist = "";
    private String year = "";

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source; the asset and remote tasks do, the stream task reads
     * no metadata.
     */
    protected void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception {
    }

    /**
     * Called once the retriever is done with the source, whether the read worked or not.
     */
    protected void done(P source) {
    }

    /**
     * Reads the first source's metadata; a missing source or any failure of the retriever leaves
     * all four values empty.
     */
    @Override
    protected Void doInBackground(P... sources) {
        if(sources == null || sources.length == 0 || sources[0] == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch(Exception e) {
            title = "";
            album = "";
            artist = "";
            year = "";
        } finally {
            try {
                retriever.release();
            } catch(Exception e) {
                // The values are read already.
            }
            done(sources[0]);
        }
        return null;
    }

    /**
     * Reports the result unless the task was cancelled in the meantime.
     */
    @Override
    protected void onPostExecute(Void result) {
        if(!isCancelled() && listener != null) {
            listener.onTrackInfo(title, album, artist, year);
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track from its url; the retriever fetches as much
 * of the file over the network as it needs.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    /**
     * The map form is the one that accepts network urls; no extra headers are sent.
     */
    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty map is passed, not null. A url that cannot be opened makes this call throw
        // IllegalArgumentException.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track from its url; the retriever fetches as much
 * of the file over the network as it needs.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoTask.Listener listener;
    private String title = "";
    private String album = "";
    private String artist = "";
    private String year = "";

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the first url's metadata. A missing or empty url, or any failure of the retriever
     * (no network, a bad url, a file it cannot read), leaves all four values empty.
     */
    @Override
    protected Void doInBackground(String... urls) {
        String url = null;
        if(urls != null && urls.length > 0) {
            url = urls[0];
        }
        if(url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // The map form is the one that accepts network urls; no extra headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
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
            release(retriever);
        }
        return null;
    }

    @Override
    protected void report() {
        if(listener != null) {
            listener.onTrackInfo(title, album, artist, year);
        }
    }
}

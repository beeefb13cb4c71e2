package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset track from the descriptor the screen opened
 * for it. The descriptor is closed when the task is done with it, whether the read worked or not.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Listener listener;
    private String title = "";
    private String album = "";
    private String artist = "";
    private String year = "";

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the first descriptor's metadata. A missing descriptor or any failure of the retriever
     * leaves all four values empty.
     */
    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = null;
        if(descriptors != null && descriptors.length > 0) {
            descriptor = descriptors[0];
        }
        if(descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // An asset is a slice of the package file, so the retriever is given the slice's
            // start and length, not just the file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
            try {
                descriptor.close();
            } catch(IOException | RuntimeException e) {
                // The values are read already; a descriptor that fails to close changes nothing,
                // and must not keep the result from being reported.
            }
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

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset track from the descriptor the screen opened
 * for it. The descriptor is closed when the task is done with it, whether the read worked or not.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    /**
     * An asset is a slice of the package file, so the retriever is given the slice's start and
     * length, not just the file.
     */
    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // The descriptor points into the package file; without the offset and length the retriever
        // would read from the package's start instead of the track.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    protected void done(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch(IOException | RuntimeException e) {
            // The values are read already; a descriptor that fails to close changes nothing.
        }
    }
}

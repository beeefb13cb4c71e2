package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file (FILENAME, in the app's files) on its worker thread and stores the map
 * with AudioCacheService.putCache under that name before it broadcasts LOADED, so the cache
 * service finds it there. A missing file gives FILE_NOT_FOUND and a file that cannot be read as a
 * cache gives ERROR. Every broadcast carries FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra means false; the flag is only passed back in the broadcast for the
        // receiver to act on.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // Stays LOADED unless the file is missing or throws while being read.
        String result = BROADCAST_LOADED;
        try {
            AudioCacheMap cache = readCacheFile(this, fileName);
            if (cache == null) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                // Stored before LOADED is sent: the cache service takes the map from the shared
                // map when the broadcast arrives.
                AudioCacheService.putCache(fileName, cache);
            }
        } catch (IOException e) {
            // The partly read map is dropped; nothing is stored under this name.
            result = BROADCAST_ERROR;
        }
        // Sent for missing, unreadable and loaded files alike, so a receiver waiting on this name
        // hears back.
        broadcast(result, fileName, mergeAndDelete);
    }

    /**
     * The cache in the named file of the app's files, or null when there is no such file. A file
     * that is not a cache throws IOException.
     */
    static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A directory under that name counts as missing, like no file at all.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Read with the service's current capacity; entries past it are kept as read.
            return AudioCacheMap.readFrom(in, AudioCacheService.getCacheSize());
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT, since every category of the intent
        // has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // Local broadcasts stay inside this process; receivers must register with
        // LocalBroadcastManager, not with the context.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

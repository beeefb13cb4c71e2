package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.CacheItem.Status;

import java.io.IOException;

/**
 * Records a finished download in a cache that is no longer the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the entry gets the path, is kept and becomes DOWNLOADED,
 * and the cache file is written. The cache is the one AudioCacheService holds under that name
 * when it is in memory, otherwise the file's (a new cache when there is no file). SAVED, or ERROR,
 * carries all the request's extras, so the cache service can still autoplay the track. Started
 * with ContextCompat.startForegroundService, it runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.KEY";
    private static final String EXTRA_PATH =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes to the foreground at once, on the main thread, for every start, as AudioCacheSaver
     * does.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with ContextCompat.startForegroundService must call startForeground
        // soon after it starts, or the system stops it. Doing it here, before the intent is
        // queued, covers every start, even one whose intent is then ignored.
        startForeground(R.id.cache_updater_notification, AudioCacheSaver.createNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action ends here with no broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            // The in-memory cache comes first, so the change lands in the object AudioCacheService
            // holds and is not lost when that cache is written later.
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                cache = AudioCacheLoader.readCacheFile(this, cacheFileName);
            }
            if (cache == null) {
                // There is neither a cache in memory nor a file, so a new cache of the service's
                // size holds this one entry.
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            cache.setPath(key, path);
            cache.setKeep(key, true);
            cache.setStatus(key, Status.DOWNLOADED);
            // SAVED goes out only after this write returns. An IOException anywhere in the try
            // sends ERROR, carrying the same extras.
            AudioCacheSaver.writeCacheFile(this, cache, cacheFileName, ".updating");
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queued intents are done.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A broadcast with the given action, category DEFAULT and all the request's extras (KEY and
     * PATH among them).
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

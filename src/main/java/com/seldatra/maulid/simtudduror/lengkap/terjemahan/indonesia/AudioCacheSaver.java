package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache held by AudioCacheService under FILENAME to the file of that name in the
 * app's files, on its worker thread, and broadcasts SAVED, or ERROR when there is no cache under
 * that name or the file cannot be written; both carry FILENAME. The cache service starts it with
 * ContextCompat.startForegroundService, so it runs in the foreground, with a small notification
 * on the service's "audio_cache" channel, until its work is done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME";

    /**
     * The channel AudioCacheService creates in its onCreate.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes to the foreground at once, on the main thread, for every start: a request queued
     * behind another save would otherwise reach startForeground too late.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon after the start or the system stops
        // the app. Every start posts the same id, so repeated saves update one notification.
        startForeground(R.id.cache_saver_notification, createNotification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // No cache under this name reports ERROR without touching the file.
        String result = BROADCAST_ERROR;
        if (cache != null) {
            try {
                // ".saving" is this writer's temporary suffix; other writers of the same file use
                // their own.
                writeCacheFile(this, cache, fileName, ".saving");
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The service stops once its last request is done; the notification goes with the foreground
     * state.
     */
    @Override
    public void onDestroy() {
        // true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes the cache to the file of that name in the app's files: first to the name plus
     * tempSuffix, which then replaces the file, so a reader never sees a half-written cache. Each
     * writer uses its own suffix so that two writers of one file do not share a temporary file.
     */
    static void writeCacheFile(Context context, AudioCacheMap cache, String fileName, String tempSuffix)
            throws IOException {
        File target = context.getFileStreamPath(fileName);
        File temp = new File(target.getPath() + tempSuffix);
        // Closed before the rename, so the renamed file is complete.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            cache.writeTo(out);
        }
        // On failure the temporary file is removed and the old file stays as it was.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to replace " + target.getPath());
        }
    }

    /**
     * The quiet, ongoing notification the cache writers show while in the foreground.
     */
    static Notification createNotification(Context context, int titleResId) {
        // From API 26 on the channel must already exist, or the notification is not shown.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(titleResId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

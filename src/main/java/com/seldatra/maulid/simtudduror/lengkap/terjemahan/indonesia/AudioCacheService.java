/*
 * Keeps a per-item status map (AudioCacheMap) for audio files and runs their downloads through
 * FileDownloader. Whole maps are persisted and restored by the AudioCacheSaver and
 * AudioCacheLoader services, and downloads for a cache that is no longer current go to
 * AudioCacheUpdater. These services report back through local broadcasts that four inner receivers
 * handle; the receivers update the current map, the pending-download set and a foreground counter,
 * then rebroadcast AudioCache.broadcast.* actions. Maps are handed to the other services by file
 * name through the static audioCaches table, so putCache must run before a saver is started. Each
 * download raises the foreground count, and each terminal event for a pending key lowers it; when
 * the count reaches zero, the cache is saved if it changed and foreground mode ends.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceListener {

    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, so a null field means the receiver is not listening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock time of the last status change or cache merge or load; compared with lastSaveTime
     * by isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a save succeeds. For example, a save starts at 1000, a
     * status changes at 1500 and SAVED arrives at 2000: lastSaveTime becomes 1000, which is below
     * 1500, so the cache still counts as changed.
     */
    private long lastSaveTime;
    // When the running save started; changes after it are not in the saved file.
    private long saveStartTime;

    /**
     * Name of the cache file the running saver writes, or empty when none runs; startSaver will
     * not start a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the cache file the running loader reads, or empty; startLoader will not start a
     * second load of the same name, and the loader receiver ignores cancel and error results for
     * other names.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end; the saver receiver starts it on any save outcome
     * and empties it.
     */
    private String queuedFileName;

    /**
     * Static and shared by every instance, so other services can fetch a map by file name through
     * getCache. It is created lazily in putCache, and because a ConcurrentHashMap rejects null
     * values, putCache removes the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Keys of downloads counted in foregroundCount that have not ended yet; null instead of empty,
     * and reset to null whenever its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Name under which currentCache is saved and loaded; empty means no named cache, in which case
     * startSaver and putCache do nothing for it.
     */
    String currentFileName;
    /**
     * The map that every item accessor and every download event for the current cache acts on;
     * null after onDestroy.
     */
    AudioCacheMap currentCache;
    LocalBroadcastManager broadcastManager;

    /**
     * Number of startForegroundWith calls not yet matched by a cancel, error or finish event;
     * clamped to zero so extra end events cannot drive it negative.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so text set on it for one notification carries over to the next
     * build until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Extra listener that cacheStatusListener forwards every status change to when it is not null.
     */
    private StatusListener statusListener;


    /**
     * Attached to each map that becomes current; when the map deletes a file, success sends a
     * DELETED broadcast and failure sends an ERROR broadcast whose message is the formatted
     * unable_to_delete_file string with the path.
     */
    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onDeleted(String itemKey, String path, boolean result) {
            if (result) {
                broadcastDeleted(itemKey, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(itemKey, message);
            }

        }
    };

    /**
     * Attached to the current map. Each status change stamps lastChangeTime so a later
     * saveIfChanged writes the map, rebroadcasts the change as STATUS_CHANGE and forwards it to
     * statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String itemKey, Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(itemKey, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(itemKey, status);
            }
        }
    };

    /**
     * Both names start empty rather than null, so the equals checks in the receivers never meet a
     * null field. A map exists before onCreate, but its status listener is attached only in
     * onCreate.
     */
    public AudioCacheService() {
        currentFileName = "";
        queuedFileName  = "";

        currentCache = new AudioCacheMap(getCacheSize(), cacheListener);
    }

    /**
     * Fixed size argument passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Counts before starting foreground; each call must be balanced by exactly one decrement in a
     * receiver, or foreground mode never ends.
     */
    private void startForegroundWith(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null cache unregisters the name instead of storing it,
     * because the ConcurrentHashMap cannot hold null values.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(fileName, cache);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the notfound_<name> flag from the private AudioCacheService preferences; returns false
     * for an empty name and for a name that was never marked. fileName must not be null, since its
     * length is read first.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_"+fileName, false);
            }
        }
        return result;
    }

    /**
     * Registers the map under its name first, so the saver service can look it up by name through
     * getCache. The start time is recorded before the service starts, so status changes made while
     * the save runs stay newer than lastSaveTime after SAVED. The request is dropped for an empty
     * name, a null map, or a name already being saved.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && audioCaches != null) {
            return audioCaches.get(fileName);
        }
        return null;
    }

    /**
     * Sets the notfound_<name> flag that isNotFound reads; apply writes it asynchronously, and
     * nothing in this class clears it again.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName; with an empty current name startSaver does
     * nothing, so nothing is written.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Handles saver outcomes only for the name in savingFileName, so a late report from an earlier
     * save of another file is ignored. Every outcome frees the saver slot and starts any queued
     * load. Only SAVED advances lastSaveTime, so after a cancelled or failed save the cache still
     * counts as changed and is saved again on the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time, not the current time, so changes that happened during
                    // the save keep the cache marked as changed.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued load starts only after the slot is freed; startLoader empties
                    // queuedFileName itself when the names match, and the next line empties it in
                    // any case.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A plain load replaces or merges into the current map only if its
     * file is still current. A merge-and-delete load instead folds another cache file into the
     * current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // Merge-and-delete branch. The loaded map takes over the listeners, receives
                    // the entries of the current map, and becomes current under currentFileName.
                    // The source cache file is then deleted in the background, flagged as not
                    // found, and dropped from audioCaches, so it is neither merged nor loaded
                    // again.
                    if (intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.MERGE_AND_DELETE", false)) {

                        // Merging the current file into itself is skipped; a missing map for the
                        // name also ends the branch with no broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.eventListener = cacheListener;
                                cache.statusListener = cacheStatusListener;
                                // The loaded map is the target, so the current entries are added
                                // into it before it replaces currentCache.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // Registers the merged map under the current name; with an empty
                                // currentFileName putCache ignores the call and the map stays
                                // unregistered.
                                putCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the source cache file is
                                // expected.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // the outcome of removing the merged file is ignored
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // After this, isNotFound returns true for the merged source name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (audioCaches != null) {
                                        audioCaches.remove(fileName);
                                    }
                                }
                                // Marks the merged map as unsaved, so the next saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }

                    } else {

                        // A plain load is applied only if its file is still the current one; a
                        // load that finishes after the user switched to another cache is ignored,
                        // though it no longer counts as loading.
                        if (fileName.equals(currentFileName)) {
                            // switchCache looks the name up through getCache; a map registered
                            // there takes the listeners, absorbs the current entries and becomes
                            // current. If none is registered, switchCache creates an empty map and
                            // calls startLoader, which skips the name while loadingFileName still
                            // holds it; that field is cleared only below.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared even when the load was not applied, so a later request for the
                        // same name is no longer blocked by startLoader.
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
                if (!intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader events onto the current map and the foreground accounting. An event applies
     * to the map when its download was started for the current cache file or when the current map
     * already holds the key. Events for other caches still end the foreground work of pending
     * keys, and finished ones are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String intentAction = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUDIO_CACHE_FILENAME");
            // download puts currentFileName into this extra, so this is true when the cache has
            // not been switched since the download started. Two empty names also match: a download
            // started with no named cache still counts as current.
            boolean handleCurrent = (cacheFileName != null) && cacheFileName.equals(currentFileName);

            // Status goes to DOWNLOADING and the key is added to the pending set; download already
            // added it, and the ArraySet keeps one copy.
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0
                        && (handleCurrent || currentCache.hasEntry(fileName))) {
                    String toPath = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH");
                    currentCache.setStatus(fileName, Status.DOWNLOADING);
                    addPendingDownload(fileName);
                    broadcastDownloading(fileName, toPath);
                }
            }

            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (handleCurrent || currentCache.hasEntry(fileName)) {
                        String toPath = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH");
                        // The item is marked to keep before its status becomes DOWNLOADED.
                        currentCache.setKeep(fileName, true);
                        currentCache.setStatus(fileName, Status.DOWNLOADED);
                        // Runs the PendingIntent handed to download; if it was cancelled in the
                        // meantime, the autoplay is silently dropped.
                        if (intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key leaves the pending set, because isPending would
                        // return false afterwards and the foreground count would never be lowered.
                        boolean wasForeground = handleCurrent || isPending(fileName);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, toPath);
                        // When the last counted download ends, the map is saved if it changed, and
                        // stopForeground(true) also removes the download notification.
                        if (wasForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so AudioCacheUpdater records it
                    // there. If the current map also lacked the key, the key is still pending, and
                    // the updater's reply ends its foreground work.
                    if (!handleCurrent) {
                        String toPath = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH");
                        // All three values are required: the target cache name, the item key and
                        // the downloaded path; otherwise no update is started.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fileName != null && !fileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.KEY", fileName);
                            updateIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0
                        && (handleCurrent || currentCache.hasEntry(fileName))) {
                    long progress = intent.getLongExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PROGRESS_BYTES", 0);
                    long total    = intent.getLongExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TOTAL_BYTES", 0);
                    String path   = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH");
                    path = path != null ? getItemFileNameFrom(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)total, (int)progress, false).build();
                    // Posted under the same id that startForeground used, so it replaces the
                    // foreground notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (handleCurrent || currentCache.hasEntry(fileName)) {
                        currentCache.setStatus(fileName, Status.CANCELLED);
                    }
                    // Cancelled and failed downloads end the foreground work the same way a
                    // finished one does, also when their cache is no longer current.
                    if (handleCurrent || isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (handleCurrent || currentCache.hasEntry(fileName)) {
                        currentCache.setStatus(fileName, Status.ERROR);
                        String message = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }
                    }
                    if (handleCurrent || isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that finished for a non-current cache.
     * A saved update always rebroadcasts DOWNLOADED and first runs any autoplay intent. Every
     * outcome ends the foreground work if the key is still pending; cancel and error are not
     * rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PATH");
                    if (intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key may already have left the pending set if the current map held it
                    // when DOWNLOADED arrived; in that case only the broadcast is sent, so the
                    // count is not lowered twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any status change after the start of the last completed save counts as a change; both times
     * are wall-clock milliseconds, so both start at zero and nothing counts as changed until a
     * status changes.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id audio_cache matches the channel created in onCreate on Android O and later.
     * The builder is reused, so the content text from the last progress update stays until
     * download resets it to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', falling back to the last '\\' only when there is no
     * '/'. For example, "/a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and "song.mp3" comes
     * back unchanged.
     */
    private static String getItemFileNameFrom(String path) {
        if (path == null) {
            return "";
        }
        int sep = path.lastIndexOf('/');
        if (sep < 0) {
            sep = path.lastIndexOf('\\');
        }
        if (sep >= 0) {
            path = path.substring(sep + 1);
        }
        return path;
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder that holds this service instance on every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later, replaces a missing
     * or shared EMPTY map with a fresh one, and registers the four receivers only if they are not
     * yet set.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Status changes on the shared EMPTY map would reach every holder of it, so the service
        // works on its own map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), cacheListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.broadcast.ERROR");
            // Every broadcast these receivers expect carries CATEGORY_DEFAULT, and an intent
            // matches a filter only if the filter lists each of its categories.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new saver receiver starts with no save in progress, so a name left from before
                // cannot block startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are removed before the final save, so the outcome of that save is not handled
     * here. savingFileName is emptied before saveIfChanged, so startSaver's same-name check cannot
     * skip the save. Detaching the listeners stops the map from calling into this service once it
     * is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        // With currentCache null, the item accessors return their defaults, and the downloader
        // receiver has been unregistered above.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action is read without a null check, so every start intent must carry one. Returning
        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.START")) {
            // nothing to do besides keeping the service running
        }
        else
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean checked = intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ONLY_IF_CHANGED",false);
            if (!checked || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.SET_ITEM")) {
        } else
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.OVERWRITE",false);
            boolean autoplay  = intent.getBooleanExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY_INTENT");
            download(path, overwrite, autoplay, autoplayIntent);
        } else
        if (intentAction.equals("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI");
            deleteItem(path);
        }

        // The service is not restarted after being killed; work in progress is lost unless it was
        // saved.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Writes the current map under the given name, whatever name it was loaded under.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * These accessors delegate to the current map and return false, an empty item, empty strings
     * or nothing at all when no map is set, as after onDestroy.
     */
    public final boolean hasItem(String path) {
        if (currentCache != null) {
            return currentCache.hasEntry(path);
        }
        return false;
    }

    public final CacheItem getItem(String path) {
        if (currentCache != null) {
            return currentCache.getItem(path);
        }
        return CacheItem.empty();
    }

    public final void setItemKeep(String path, boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(path, keep);
        }
    }

    public final void setItemStatus(String path, Status status) {
        if (currentCache != null) {
            currentCache.setStatus(path, status);
        }
    }

    public final void setItemProgressStatus(String path, int progress, Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(path, progress, status);
        }
    }

    public final void setItemProgress(String path, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(path, progress);
        }
    }

    public final String getItemPath(String path) {
        if (currentCache != null) {
            return currentCache.getPath(path);
        }
        return "";
    }

    public final String getItemFileName(String path) {
        if (currentCache != null) {
            return currentCache.getFileName(path);
        }
        return "";
    }

    public final boolean isCached(String path) {
        if (currentCache != null) {
            return currentCache.isCached(path);
        }
        return false;
    }

    /**
     * Makes the map registered under fileName current. With merge set, entries of the old current
     * map are folded into it first. If no map is registered, an empty one is created, registered
     * and filled by a load whose LOADED report is then accepted because currentFileName is set at
     * the end.
     */
    final void switchCache(String fileName, boolean merge) {

        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheSize(), cacheListener);
            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoader(fileName);
        }
        else {
            cache.eventListener = cacheListener;
            cache.statusListener = cacheStatusListener;
            // Merging a map into itself is skipped.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Reports that download found the file already on disk; carries the item key and its stored
     * path.
     */
    private void broadcastAlreadyCached(String path, String file) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", path);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so receivers must turn it back with
     * Status.valueOf.
     */
    final void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.STATUS", status.name());
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Sent for the current map from the downloader receiver and for other caches from the updater
     * receiver, with the same extras in both cases.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", key);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", key);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", key);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // the given text is sent as the FILE extra of the error broadcast
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the item broadcasts, the name travels in the FILENAME extra, because it names a cache
     * file rather than an item.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key, as FILE, and a readable message, as ERROR_MESSAGE; used for failed
     * file deletions.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is applied and after a merge-and-delete load is folded in; in the
     * merge case the name is the merged source file, not the current one.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses a null or empty name or one already loading; records the name before starting the
     * loader, so its reports can be matched. Loads are started as plain services, while saves and
     * updates use startForegroundService.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Returns true once a delete has been started or the item has been reset, and false when there
     * is no map, the key is empty, connectivity is reported unavailable or the item is not cached.
     * The deletion result arrives later as DELETED or ERROR. A cached item with an empty path
     * still returns true without changing anything.
     */
    public final boolean deleteItem(String key) {

        if (currentCache != null && key != null && key.length() > 0) {

            if (ConnectivityChecker.isAvailable()) {

                if (currentCache.isCached(key)) {

                    final String fileName = key;
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Runs when the background delete finishes. On success the item is
                            // unmarked from keep, set back to READY and announced as DELETED; on
                            // failure an ERROR with the path is broadcast and the item is left as
                            // it was.
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        currentCache.setKeep(fileName, false);
                                        currentCache.setStatus(fileName, Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorFor(fileName, message);
                                    }
                                }
                            });

                            deleter.execute(path);
                        } else {

                            currentCache.setKeep(fileName, false);
                            currentCache.setStatus(fileName, Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadItem(String path) {
        return download(path, false, false, null);
    }

    /**
     * Returns true when the key is already pending, with no new work. It also returns true without
     * downloading when the item is cached, the file still exists and overwrite is off, marking it
     * READY and broadcasting ALREADY_IN_CACHE. It returns false when there is no map, the key is
     * empty or connectivity is reported unavailable. Otherwise it starts foreground mode, sets the
     * item to QUEUED, assigns it a fresh target path and starts FileDownloader.
     */
    public final boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(path)) {
            return true;
        }

        if (currentCache != null && path != null && path.length() > 0) {

            // A cached entry whose file was removed from disk is downloaded again instead of being
            // reported as cached.
            if (!overwrite && currentCache.isCached(path)) {
                String file = currentCache.getPath(path);
                File item = new File(file);
                if (item.exists()) {
                    currentCache.setStatus(path, Status.READY);
                    broadcastAlreadyCached(path, file);
                    return true;
                }
            }

            if (ConnectivityChecker.isAvailable()) {

                // The content text is reset to empty, because the builder still holds the text of
                // the last progress update; this raises foregroundCount by one, which the end
                // event for this key lowers again.
                startForegroundWith(getNotificationBuilder().setContentText("").build());

                currentCache.setStatus(path, Status.QUEUED);

                File cacheDir = new File(currentCache.getDirectory());
                // The map's directory is created before the target path is chosen, in case it does
                // not exist yet.
                cacheDir.mkdirs();

                // A new path is created and stored on the item before the intent is built, so
                // TO_PATH reads the stored value back.
                String file = currentCache.createPath(path);
                currentCache.setPath(path, file);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", path);
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TO_PATH", currentCache.getPath(path));
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY", autoplay);
                // The current cache name lets the downloader receiver tell later whether the
                // download still belongs to the current map.
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so a page served in
                // place of audio is not stored as the item.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The key is added after the downloader has been started; its first report,
                // DOWNLOADING, adds it again with no effect.
                addPendingDownload(path);

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        // Empty when no map is set, as after onDestroy.
        return currentCache != null ? currentCache.getDirectory() : "";
    }
}

/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome to the app through local broadcasts. onHandleIntent
 * dispatches on the intent action. LOAD reads a file into a Playlist and stores it in the static
 * currentPlaylist; EXPAND builds a larger playlist from string-array resources and can chain into
 * a save; SAVE writes currentPlaylist to a file. Every status change goes through setStatus, which
 * keeps the in-memory field and a SharedPreferences entry in step, so the static status helpers
 * can report progress to other components. Cancellation arrives through onStartCommand on the main
 * thread, which sets the volatile flags and loader states that the worker checks after each step.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455056_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; each begins with the string returned by
     * getActionPrefix, as do the broadcast actions below.
     */
    private static final String ACTION_LOAD =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, small enough to compute in int without
     * overflow. It applies when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PREFS_NAME =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives each service instance; LOAD and EXPAND
     * replace it only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; LOAD checks it after reading the file and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio455056_PlaylistManager() {
        super("Audio455056_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip its staleness check, since that check
     * needs a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio455056_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the read is cancelled, the loader ends FAILED, the
     * file is stale, missing or unreadable. In those last three cases the status is set here;
     * after a cancel or FAILED it stays LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while read is running.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();

                fileLoader.read(this, filename);

                if(! fileLoader.isCancelled() &&
                        fileLoader.state != Playlist.PlaylistFile.FileState.FAILED ) {

                    // A file older than the allowed age, or dated in the future, counts as stale
                    long age = timeNow - fileLoader.timestamp;
                    // Example: limit 86,400,000 and a file written 90,000,000 ms ago gives age
                    // 90,000,000 > limit, so STALE and null; a timestamp 5 ms in the future gives
                    // age -5, also STALE.
                    if ((maxAgeMilliSecs > 0L) && ( (age < 0L) || (age > maxAgeMilliSecs) )) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller stores
                        // it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when no service instance exists. A missing entry gives UNKNOWN; a stored string that is
     * not an enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String status = preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty filename, or null playlist, skips writing and falls through to ERROR_SAVING
     * with an error broadcast; an IOException during write leaves errorOccurred true and ends the
     * same way. Only a completed write yields SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred = true;
        if(playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Reuses the fileLoader field, so a CANCEL or onDestroy during the write sees this
            // writer rather than an earlier loader.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if(fileLoader != null) {
                try {
                    fileLoader.write(this, filename);
                    errorOccurred = false;
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if(errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates memory and preferences together; commit writes synchronously, so a readStatus call
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String pref,
                                PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast, so receivers can tell which step
     * failed and why; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so after the process dies they still report
     * whatever status was last committed.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and the broadcast helpers use this manager; IntentService calls onCreate
        // before handling any intent, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is running its writer state is left as is; otherwise a pending or running
        // file operation is marked CANCELLED.
        if(this.status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.state ==
                        Playlist.PlaylistFile.FileState.PENDING || fileLoader.state ==
                        Playlist.PlaylistFile.FileState.IN_PROGRESS) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                    expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // && binds tighter than ||, so this reads as: the cancelled flag, or a loader
                    // that reports cancelled, or an expander that reports cancelled. A leftover
                    // cancelled expander also turns a load into CANCELLED_LOADING.
                    if( cancelled || fileLoader != null && fileLoader.isCancelled()
                            ||  expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static current playlist is replaced only here, after a
                                // successful, uncancelled load.
                                currentPlaylist = loadedPlaylist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader ended FAILED without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must
                // come first.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                // Captured before expansion so later error broadcasts name the playlist that was
                // being expanded.
                String playlistId = currentPlaylist.id;

                // A missing resource extra gives 0, which is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                boolean savePlaylist = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if(currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if(expander != null) {

                            String[] fileKeys = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the current index, shuffle and repeat modes, position and
                            // owner class name onto the expander before tracks are added, so build
                            // produces a playlist that carries the same playback settings.
                            expander.currentIndex = currentPlaylist.currentIndex;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.position = currentPlaylist.position;
                            expander.ownerClassName = currentPlaylist.ownerClassName;

                            expandedPlaylist = expander.
                                    addTracks(fileKeys, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after build returns, so a CANCEL that arrives mid-build
                // overrides a result that may already exist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order here: AudioService is notified, then the static playlist is replaced,
                    // then the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the expanded broadcast, so listeners see EXPANDED first
                    // and then SAVED or an error with ERROR_SAVING.
                    if(savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when the filename is invalid; savePlaylist then turns it
                // into ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if(expander != null) {

                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

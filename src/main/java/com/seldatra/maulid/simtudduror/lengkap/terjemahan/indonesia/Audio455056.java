/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService and keeps
 * downloaded copies in step through a bound AudioCacheService. The playlist is either built at
 * once in onCreate from four resource arrays or loaded and expanded by the
 * Audio455056_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into a
 * new currentPlaylist, an adapter refresh and a hand-off to the audio service. onStart binds both
 * services and registers the receivers, and onStop saves, cancels the cache check, unbinds and
 * unregisters, so the two must stay paired. Shuffle and repeat modes live in shared preferences
 * and are pushed into both the activity's and the service's playlist. Per-track context menu
 * actions lead to ringtone setting behind two permission steps, sharing, track info dialogs fed by
 * background tasks, and cache download, cancel and delete.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class Audio455056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect;
     * startCacheSync runs only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache check runs at a time because startCacheSync only replaces a finished task;
     * onStop cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved while the dialog shows and re-applied by a
     * posted scroll in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings are what dialog 2 shows; they come from populateTrackInfo for
     * live streams or from the TrackInfoTask callback, and travel through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching; it is parcelled on save so that, after a
     * restart, onCreate treats the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Read by isNewHtml: a live stream whose uri equals this value skips the metadata fetch and
     * shows empty metadata. It survives restarts under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between the manager-service path and building the playlist from resources in
     * onCreate; it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch not coming from a notification, and cleared once an autoplay has
     * been tried, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainedInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and left null when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; cleared by its OK button and by cancelling, and saved so a
     * restart re-opens the same state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; when the service already holds the same playlist, that
     * instance is adopted so index and player state match playback.
     */
    private Playlist currentPlaylist;
    private CacheServiceListener pendingCacheLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet; onCreate fills it from AppTitle.getId and the share fallback text
     * uses it.
     */
    int themeColorIndex = -1;
    /**
     * Sound type 1 (ringtone), 2 (notification) or 3 (alarm) waiting on a permission step, with
     * the track index in the next field; -1 means nothing is pending and every end of the
     * permission flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * Initial tint for controls; applyThemeColors replaces it unless the toolbar theme attribute
     * resolves to 0 and no color is given.
     */
    private int accentColor = -536870913;
    /**
     * Muted tint for the shuffle and repeat indicators when their mode is off.
     */
    private int shuffleTint = -536870913;
    /**
     * Set by the audio connection; bindRequested is set as soon as bindService is called, so
     * onStart binds only once and onStop unbinds whenever a bind is outstanding, even if it never
     * connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context menu entries, and
     * the next one the share toolbar action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink step applies to the current-time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; background task callbacks post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, reconciles playlists with the service and performs any pending autoplay; on
     * disconnect only the bound flag drops, so onStop still unbinds because bindRequested stays
     * set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where it yields nothing.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A service paused on this playlist makes the current time blink, the same signal the
            // Paused broadcast gives.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                resumeTimeBlinker(Audio455056.this);
            }
            if(currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance makes the list highlight the index the
                    // service is actually playing.
                    if(currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so it takes this playlist without starting
                    // playback; retry count and auto-resume are reset the same way each hand-off
                    // does.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over the plain
                // start-from-the-top autoplay, and both flags are cleared so it happens only once.
                // As in refreshPlaylistAdapter, a service that plays, or is paused on this same
                // playlist, is left alone.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Binds the shared cache file first, then merges this activity's own cache file into
            // it, then starts a cache check now that cacheBound is set.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Three cases: no cache loaded switches with false; a loaded cache with an empty name
            // switches with true; a loaded cache under another name is stored and saved under that
            // name before switching.
            if("audio_cache.dat".length() > 0) {
                if(audioCacheService.currentCache != null) {
                    if(!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if(audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            // Keep the previous cache before switching to the shared one
                            AudioCacheService.putCache(audioCacheService.currentFileName, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The per-activity cache file is merged only when the service has not marked it not
            // found and it is not already the open file; the loader runs as its own service with
            // MERGE_AND_DELETE set.
            if("Audio455056_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio455056_cache.dat")
                    && !"Audio455056_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FILENAME", "Audio455056_cache.dat");
                loadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A cache load that was waiting on this connection is dropped along with it.
            pendingCacheLoad = null;
        }
    };
    /**
     * Each run flips the current-time text between visible and invisible; resumeTimeBlinker
     * schedules it when playback pauses and stopTimeBlink ends it with the text left visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null) {
                int visibility;
                if(timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
     * only while the service plays, so the loop ends by itself on pause or stop; a position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                String timeStr;
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    timeStr = formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then album, artist and year in parentheses joined by ", " with
     * empty parts left out, then the uri when the item is shareable. For title "Intro" with only
     * artist "Choir" the middle part is "Intro (Choir)". Without a title only the uri is used, and
     * the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.isShareable()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores type and index first so the dialog, the request result and onActivityResult all know
     * which sound is pending; with the storage permission already granted it applies the sound at
     * once and clears the pending state.
     */
    private void setAsSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestIndex = index;
        // Anything but PERMISSION_GRANTED starts the request flow.
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first only when the system says one should be shown;
            // otherwise the request goes straight out with the sound type as request code, which
            // onRequestPermissionsResult switches on.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if(show) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Only the positive button goes on to request the permission, and the
                            // other choices clear the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio455056.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else {
            // Type 1, 2 or 3 map to the ringtone, notification and alarm constants; any other type
            // applies nothing but still clears the pending request.
            switch(type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis (0 forces a fresh one). The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.LOAD", null, this, Audio455056_PlaylistManager.class);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILENAME", "Audio455056_playlist.json");
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With no metadata only the title is set and
     * the stream section stays empty, so onPrepareDialog hides it; otherwise the stream's song
     * title goes under the item title after two line breaks, and status, listeners, peak, maximum
     * and bitrate lines form the stream section.
     */
    private static void populateTrackInfo(Audio455056 activity, AudioItem item, ShoutcastMetadata metadata) {
        StringBuilder info;
        // Empty metadata is recognised by reference to the value ShoutcastMetadata.empty()
        // returns, which is what the skipped-fetch path passes in.
        if(metadata == null || metadata == ShoutcastMetadata.empty()) {
            activity.trackInfoTitle = item.title;
            info = new StringBuilder();
        } else {
            final String lineBreak = System.getProperty("line.separator");
            String songTitle = item.title;
            String streamTitle = metadata.getSongTitle();
            if(streamTitle.length() > 0) {
                songTitle += lineBreak + lineBreak + streamTitle;
            }
            activity.trackInfoTitle = songTitle;
            info = new StringBuilder();
            // Any nonzero stream status counts as online.
            int statusRes = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            info.append(activity.getString(statusRes));
            info.append(lineBreak).append(activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineBreak);
            info.append(activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineBreak);
            info.append(activity.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineBreak);
            info.append(activity.getString(R.string.metadata_bitrate, metadata.bitrate));
        }
        activity.trackInfoShoutcast = info.toString();
        // Live streams carry no tag data, so these are blanked to hide their sections rather than
        // show values from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch before posting so the progress dialog's cancel handler no longer
     * cancels a finished task; the dialog swap is posted to the main-thread handler whichever
     * thread calls this.
     */
    private void showTrackInfoDialog(AudioItem item, ShoutcastMetadata streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(Audio455056.this, item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes an empty expander carrying the id, type, current modes and owner class as the
     * manager's current playlist, then sends EXPAND with the four track resource arrays and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which stop
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455056_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio455056/playlist_3";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio455056_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455056_track_files);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455056_track_titles);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455056_track_descriptions);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455056_track_types);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILENAME", "Audio455056_playlist.json");
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, restores the saved
     * scroll position and starts a cache check. An explicit autoplay track wins over starting at
     * track 0; either plays only when the service is stopped or paused on another playlist, so a
     * service paused on this playlist keeps its place.
     */
    private void refreshPlaylistAdapter() {
        if(playlistView == null) {
            return;
        }

        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if(currentPlaylist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track path falls through to the line below, so both autoplay flags
                // are cleared after one attempt.
                autoPlayTrack = -1;
            } else if(autoPlayOnStart) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending nothing below applies.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Checks the cache against the playlist in the background, once the cache service is
     * connected and a playlist exists; a check still running is not started again.
     */
    private void startCacheSync() {
        if(cacheBound && currentPlaylist != null && (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position is
     * kept separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedRepeatMode returns null only when no preferences object
     * is available, so the playlist, then the service, then OFF act as fallbacks only in that
     * case; a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The stored name is written only by setRepeatMode from an enum constant; valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the "PLAYLIST_MODE" key, which setShuffleMode writes; a missing key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, together
     * with the playlist's player state and current index; commit writes synchronously so the
     * values are stored before the activity goes on pausing.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int pos = 0;
            int retrieved = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(retrieved != RecyclerView.NO_POSITION) {
                pos = retrieved;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again because onStop drops the cached reference.
     */
    private static void resetSeekBar(Audio455056 activity) {
        if(activity.seekBar == null) {
            activity.seekBar = activity.findViewById(R.id.seekbar);
        }
        if(activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Gate used by the controls and receivers: the service's playlist must be the same playlist as
     * the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant; from API 23 on it is granted
     * on a system settings screen, which showWriteSettingsRequest opens.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Treats a missing TelephonyManager as a phone; PHONE_TYPE_NONE means the device cannot take
     * calls, so it cannot have a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the blink only when the blinker is not already running, so repeated Paused signals do
     * not queue several blink callbacks; the first toggle comes after intervalMillis.
     */
    private static void resumeTimeBlinker(Audio455056 activity) {
        if(activity.timeBlinker != null) {
            Blinker blinker = activity.timeBlinker;
            if(!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Only fully mounted storage counts here, while CacheSyncTask also accepts read-only storage
     * when checking files.
     */
    private static boolean isExternalStorageUsed() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; when the menu does not exist yet the request is
     * remembered in progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not created yet; start once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears any remembered request so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. When the service plays this playlist, the bar range
     * becomes the track duration, position and total time are shown, the progress loop starts if
     * playing, and user drags seek the service. Otherwise every control is reset, the title shows
     * no_track, blinking stops and the list is redrawn so no row stays highlighted.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view (after onStop or playTrack) or the no_track placeholder
                    // lets the service's now-playing text in; a more specific title already shown
                    // is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service knows none yet and shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the thumb in both cases.
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot, which is
     * filled before the SAVE intent starts the service; the file name matches the one loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.action.SAVE", null, this, Audio455056_PlaylistManager.class);
        intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.FILENAME", "Audio455056_playlist.json");
        Audio455056_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Re-reads both modes through their fallback chains and repaints the two indicator buttons.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blinking and leaves the time visible.
     */
    private void stopTimeBlink() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as a row with no adapter position, is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action, which
     * onContextItemSelected decodes. The info entry appears only when the item exists, and the
     * ringtone entry only on devices that can take calls.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static helper for the "material" style.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code showWriteSettingsRequest uses. When write access is now granted, a
     * pending sound moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && permissionRequestIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives this playlist to the service and starts its current index (0 without a playlist).
     * Previous and next go through the service only when it plays this playlist; otherwise they
     * just move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }
            case R.id.prev: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode rpt = this.getRepeatMode();
                switch (rpt) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * The item id is the track position set when the menu was built and the group id the action.
     * Groups 1 to 3 pass through the write-settings step, then the storage permission step, before
     * setting a sound; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track position, so the superclass handles it.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: {
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        showWriteSettingsRequest(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        showWriteSettingsRequest(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        showWriteSettingsRequest(3, trackIndex);
                    }
                }
                break;
            }
            // Shares the selected track's description as plain text; a missing playlist or item
            // shows a toast and sends nothing.
            case 4: {
                if(shareMenuEnabled) {
                    Intent sendIntent = null;
                    if(currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if(selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTitle.get(this, themeColorIndex));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the matching
            // info fetch from pendingItem.
            case 6: {
                if(currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(trackIndex);
                    if(infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and starts playing it when the download
            // completes. The play intent names the track, player type, playlist id, manager prefix
            // and title, plus a pending intent that reloads the saved playlist, and goes to the
            // cache service as the download's autoplay intent.
            case 11: {
                if(currentPlaylist != null) {
                    AudioItem streamItem = currentPlaylist.getItem(trackIndex);
                    if(streamItem != null && streamItem.isRemote() && !streamItem.type.isLiveStream()) {
                        // Two fresh request codes are used because PendingIntent matching ignores
                        // extras; reusing a code would return an earlier pending intent still
                        // holding another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = streamItem.title;
                        Intent playIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYLIST_ID", playlist.id);
                        }
                        String pmPrefix = Audio455056_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio455056_PlaylistManager.createLoadIntent(this, "Audio455056_playlist.json");
                        playIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pending != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent carries the same uri and autoplay intent to a
                            // started service.
                            if(audioCacheService != null) {
                                audioCacheService.download(streamItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", streamItem.uri);
                                downloadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads a remote, non-live track for later without playing it, through the bound
            // service when there is one.
            case 12: {
                if(currentPlaylist != null) {
                    AudioItem streamItem = currentPlaylist.getItem(trackIndex);
                    if(streamItem != null && streamItem.isRemote() && !streamItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", streamItem.uri);
                            downloadIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(streamItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancels a download only while the track is queued or downloading; the request names
            // the uri, the current time and the open cache file so the downloader can match it.
            case 13: {
                if(currentPlaylist != null && audioCacheService != null) {
                    AudioItem streamItem = currentPlaylist.getItem(trackIndex);
                    if(streamItem != null) {
                        String uri = streamItem.uri;
                        if(audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.currentCache.getStatus(uri);
                            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups simply play the chosen track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service is playing.
            case 16: {
                if(audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if(audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            // Resets the saved playback progress of the track to 0. For the track the service is
            // on it also seeks to 0; the list is redrawn only if something was reset.
            case 18: {
                if(audioService != null && currentPlaylist != null) {
                    boolean cleared = false;
                    if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemKey(trackIndex), 0);
                        }
                        cleared = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getItemKey(trackIndex), 0);
                        cleared = true;
                    }
                    if(cleared) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached copy through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19: {
                if(currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(trackIndex);
                    if(cacheItem != null) {
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(cacheItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before its buttons are looked up, the recycler
     * and layout manager exist before any playlist is shown, and saved state and intent extras are
     * read before the playlist source is chosen, because the chosen path can refresh the adapter
     * and autoplay at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455056_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls can still be found
            // afterward.
            controlsStub.setInflatedId(View.NO_ID);
            // An inflate that returns nothing leaves the controls area hidden.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must be in the layout; later calls such as updateControls and playTrack use
        // playlistView without a null check.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(themeColorIndex == -1) {
            themeColorIndex = AppTitle.getId(this);
        }

        boolean restoringTrackInfo;
        // A saved pending info item counts as restoring track info, which makes the playlist
        // reload below ask for a fresh copy.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent myIntent = getIntent();
        boolean fromNotification;
        if(myIntent != null) {
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = myIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A rotation (saved state present) or a tap on the notification does not restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; a fresh launch
        // only recomputes the refresh flags and the animation resumes if an expansion is under
        // way.
        if(!Audio455056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when track info is being restored, otherwise allow a day-old playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built here on the main thread from four parallel
                // resource arrays. Arrays of different lengths, or any missing, leave items null
                // while the state still ends EXPANDED.
                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.id = "Audio455056/playlist_3";
                pex.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio455056_track_files);
                String[] titles = resources.getStringArray(R.array.Audio455056_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio455056_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio455056_track_types);
                pex.items = null;
                pex.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                expand: {
                    if(files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        pex.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for(int i = 0; i < count; ++i) {
                            if(pex.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expand;
                            }
                            String file = files[i];
                            // Each type string must name an AudioItem.Type constant, or valueOf
                            // throws.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            pex.items.add(item);
                        }
                    }
                    pex.timestamp = System.currentTimeMillis();
                    pex.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                }
                pex.type = Playlist.Type.AUTOMATIC;
                // The saved modes are applied so the built playlist opens with the user's shuffle
                // and repeat choice.
                pex.shuffleMode = getShuffleMode();
                pex.repeatMode = getRepeatMode();
                pex.ownerClassName = getClass().getName();
                currentPlaylist = pex.build();
                refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if(Audio455056_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme attribute rather than a palette swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info layout, and both its OK button and cancelling clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int position) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is shown when room allows or removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a remembered animation request starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The pending fetch is cancelled so its callback does not try to show dialogs on a
        // destroyed activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items keep handled false, so the superclass sees them after the mode changes; repeat
     * items need a playlist. Refresh saves the scroll position before expanding, and share prefers
     * the service's now-playing text, then the playlist's current item, then the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = currentPlaylist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitle.get(this, themeColorIndex));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved here because onPause runs whenever the
        // activity leaves the front.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides heading, line and text together when the section is
     * empty. Dialog 3 starts the matching fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Sections are filled only while the dialog is meant to show and its view exists;
                // otherwise the prepare step leaves it as it is.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title;
                    View heading;
                    View line;
                    TextView info;
                    title = trackInfoView.findViewById(R.id.title_text);
                    if(title != null) {
                        String titleStr;
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleStr = trackInfoTitle;
                        } else {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleStr);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    info = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no content height to scroll in.
                            ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                AudioItem item = pendingItem;
                if(item != null) {
                    // Live streams fetch stream metadata unless their uri matches lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if(item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {
                                item.uri
                            });
                            return;
                        }
                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                        return;
                    }
                    // Other tracks read their tags; the callback clears the pending fetch and
                    // posts the swap from progress to info dialog onto the main thread.
                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty or missing tag title falls back to the
                                        // playlist's title for the item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened relative to the playlist folder: folder "audio" and
                    // file "a.mp3" open "audio/a.mp3", and a null or empty folder opens the file
                    // name alone. A failure to open drops the pending fetch and closes the
                    // progress dialog without showing info.
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTask = task;
                        try {
                            String trackFile = item.uri;
                            String folder = currentPlaylist.folder;
                            String path;
                            if(folder == null || "".equals(folder)) {
                                path = trackFile;
                            } else {
                                path = folder + "/" + trackFile;
                            }
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                            return;
                        } catch(IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Remaining tracks are fetched by uri.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[] {
                        item.uri
                    });
                    return;
                }
                // With no pending item, such as a progress dialog restored after its item was
                // cleared, the dialog is closed.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same fallback chains as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(modeItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = repeatMenu.findItem(modeItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, which a cancelled request gives, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch(requestCode) {
            case 1: {
                if(granted) {
                    // The request code is the sound type stored by setAsSoundWithPermission, and
                    // the track index comes from the pending field; any other code goes to the
                    // superclass.
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(granted) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(granted) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Whatever the outcome, the pending sound is cleared.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * For expandable playlists returning to the screen, ads refresh and the playlist is renewed
     * from the manager's last status: EXPANDED expands again, SAVED reloads a copy up to a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio455056_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name; the scroll offset is
     * saved only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The audio service is bound once with BIND_AUTO_CREATE and a START action; the cache service
     * is bound whenever it is not bound. Receivers are registered on the in-process
     * LocalBroadcastManager and only when null, so they cannot be registered twice, and onStop
     * unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are refreshed at once; if the service is not connected yet they show the
        // stopped state until onServiceConnected calls this again.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since an expansion
        // started by this screen saves by itself.
        if(this.playlistExpandable && !Audio455056_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The cache check is cancelled before the cache service is unbound, because it reads the
        // service from a background thread.
        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart always binds the cache, so the binding is released even before it connects.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if(this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next onStart looks them up again, and a dropped title
        // view lets the next update rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the theme color
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if(swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The accent is the toolbar theme's text color when -1 is passed, otherwise the given color.
     * The muted tint is derived from the theme's primary color and the accent. Buttons and times
     * take the accent, shuffle and repeat the muted tint, and updateIndicators later tints
     * whichever mode is on.
     */
    private void applyThemeColors(int toolbarColor) {
        if(toolbarColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            accentColor = toolbarColor;
        }
        shuffleTint = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            int primary = ThemeUtils.getThemeColor(this, themeResId);
            shuffleTint = ThemeUtils.getSecondaryColor(primary, accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams cannot become
     * sounds, and a ringtone is refused on a device without telephony; otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int index, int type) {
        if(isExternalStorageUsed()) {
            if(currentPlaylist != null) {
                AudioItem item;
                if(currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        svc.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index first so the playlist handed to the service already
     * points at the chosen track. Dropping titleView makes the next update rewrite the title, and
     * when the service is not bound the same play intent is used to bind, with the controls
     * updated once it connects.
     */
    private void playTrack(int position) {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventPrefix() {
        String name = "Audio";
        String lowercase = name.toLowerCase();
        return lowercase + "_event";
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
            }
        }
    }

    /**
     * The text is remembered even when the view cannot be found, so onSaveInstanceState still has
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int repeatTint;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            // OFF uses the muted tint and ONE_TRACK the accent. ALL_TRACKS sets a primary color
            // filter that the one after the switch then overrides with the accent.
            switch(repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTint = shuffleTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatTint = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    repeatTint = accentColor;
                    break;
                }
                // Any other mode shows the plain icon with the muted tint and skips the shared
                // filter below.
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator and saves it; menu
     * callers pass a null message so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is set; the other cases reset to the
     * shuffle icon with the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity's playlist each time. The service's playlist takes
     * a copy of that order when its item count matches or it has no items; otherwise it shuffles
     * by itself. For example, a five-entry order is copied to a five-item service playlist but not
     * to a seven-item one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist sPlaylist = null;
        if(audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if(sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffled order so both playlists stay in step
                boolean playOrderCopied = false;
                if(currentPlaylist != null && currentPlaylist.playOrder != null) {
                    if(sPlaylist.items != null && sPlaylist.items.size() != 0 && currentPlaylist.playOrder.size() != sPlaylist.items.size()) {
                        playOrderCopied = false;
                    } else {
                        sPlaylist.playOrder = new ArrayList<>(currentPlaylist.playOrder);
                        playOrderCopied = true;
                    }
                }
                if(!playOrderCopied) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id it
     * receives; back or touch-outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The file counts as cached only if it exists under the cache service's directory.
     */
    private static boolean isFileCached(Audio455056 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * A null uri counts as not new, and so does the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Stores the pending sound, then on OK opens the system screen that grants this package write
     * access to settings; onActivityResult picks up the answer under request code 50.
     */
    private void showWriteSettingsRequest(int type, int index) {
        permissionRequestCode = type;
        permissionRequestIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Keeps the service and the reloaded playlist in step. If the service's playlist differs in
     * any field but is the same playlist, the track it is on is located in the new list by its
     * index, then by item equality, then by case-insensitive uri, and the new list takes that
     * index and the player state. A different playlist returns early and the service keeps its
     * own.
     */
    private static void syncServicePlaylist(Audio455056 activity, Playlist currentPlaylist) {
        if(activity.audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.beginCompare();
                boolean isSame;
                if(activity.currentPlaylist == servicePlaylist) {
                    isSame = true;
                } else if(activity.currentPlaylist instanceof Playlist) {
                    Playlist activityPlaylist = activity.currentPlaylist;
                    isSame = Objects.equals(servicePlaylist.title, activityPlaylist.title) && Objects.equals(servicePlaylist.id, activityPlaylist.id) && Objects.equals(servicePlaylist.type, activityPlaylist.type) && Objects.equals(servicePlaylist.folder, activityPlaylist.folder) && Objects.equals(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode) && Objects.equals(servicePlaylist.description, activityPlaylist.description) && Objects.equals(servicePlaylist.repeatMode, activityPlaylist.repeatMode) && Objects.equals(servicePlaylist.timestamp, activityPlaylist.timestamp) && Objects.equals(servicePlaylist.items, activityPlaylist.items) && Objects.equals(servicePlaylist.playOrder, activityPlaylist.playOrder);
                } else {
                    isSame = false;
                }
                if (!isSame) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // Find the track the service is on, first by item, then by uri
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem activeItem = activity.audioService.getCurrentItem();
                        if (activeItem != null) {
                            if (currentPlaylist.items != null) {
                                int count = currentPlaylist.items.size();
                                for (int i = 0; i < count; ++i) {
                                    if (activeItem.equals(currentPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = activeItem.uri;
                                if (currentPlaylist.items != null && url != null) {
                                    int count = currentPlaylist.items.size();
                                    for (int i = 0; i < count; ++i) {
                                        if (url.equalsIgnoreCase(currentPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                currentPlaylist.playerState = activity.audioService.getState();
            }
            // Reached also when the service has no playlist, which then takes the reloaded one.
            activity.audioService.setPlaylist(currentPlaylist);
            activity.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace currentPlaylist with the manager's playlist while keeping the
     * user's modes, sync the service and redraw. LOADED also saves the list back and refreshes the
     * controls, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding, an
     * ERROR carrying ERROR_EXPANDING stops the animation, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before currentPlaylist is replaced, so it compares the service with the
                // playlist that was on screen; a service with no playlist counts as the same.
                boolean isSameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist reloadedPlaylist = Audio455056_PlaylistManager.getCurrentPlaylist();
                if(reloadedPlaylist != null) {
                    currentPlaylist = reloadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio455056.this, currentPlaylist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    savePlaylist();
                    if(isSameAsServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        resumeTimeBlinker(Audio455056.this);
                    }
                }
            } else if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio455056_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio455056.this, currentPlaylist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if(isSameAsServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if(!"com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is playing some other playlist. State changes set
     * buttons, blinking and title, then redraw the list; position changes move the bar;
     * now-playing text becomes the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.STATE");
                intent.getIntExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch(state) {
                    // Preparing already shows the pause button and zero time, so a slow start does
                    // not look stopped.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar(Audio455056.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service blanks a real title but leaves the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        resumeTimeBlinker(Audio455056.this);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    position = intent.getIntExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; text arriving while the service is
                // stopped and a real title is shown blanks it.
                if(status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if(!"com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with playback. A record flagged as cached whose file is gone loses its keep flag, while a
     * DOWNLOADED record either gains the keep flag when its file exists or drops back to NONE. It
     * returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455056 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean updated = false;
            if(playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still lets existing files be found, so both mounted states
                // count.
                boolean mounted = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean online = ConnectivityChecker.isAvailable();
                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, an empty item is used so that
                        // no track here counts as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.currentPlaylist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            // Uris are compared after normalizing and ignoring case.
                            if(currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if(cached.cached) {
                                    if(!(mounted && isFileCached(activity, cached.fileName))) {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        updated = true;
                                    }
                                } else if(cached.status == CacheItem.Status.DOWNLOADED) {
                                    if(mounted && isFileCached(activity, cached.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status status = cached.status;
                                // Queued remote tracks start downloading only while online; live
                                // streams are never downloaded.
                                if(online && status == CacheItem.Status.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped current track keeps its status.
                            if(isSamePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run.
                    int count = activity.currentPlaylist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if(cached.cached) {
                                    if(mounted && isFileCached(activity, cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(uri, false);
                                } else {
                                    if(cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if(mounted && isFileCached(activity, cached.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if(activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if(!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

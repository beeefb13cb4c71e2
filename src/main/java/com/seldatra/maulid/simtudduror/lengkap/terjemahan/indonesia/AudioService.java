package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. It plays the tracks of one playlist with a MediaPlayer, advances by the
 * playlist's repeat and shuffle modes when a track ends, and reports its state, the now-playing
 * text, seeks, track changes and errors as local broadcasts. Clients bind to it for the calls and
 * drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.audio.action.";
    private static final String BROADCAST_PREFIX = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.broadcast.";
    private static final String EXTRA_PREFIX = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A stream that fails is opened again this many times before the error is reported.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running service, so the playlist manager can hand it a new copy of its playlist.
     */
    private static volatile AudioService instance;

    /**
     * How often the current stream has been retried; clients reset it when they start a track.
     */
    public int retryCount;

    /**
     * On the main looper, so handOver's posted work runs on the same thread as the player
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean autoResume;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist id and the track to play.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY gave no track index.
     */
    private int pendingTrackIndex = -1;

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called from the playlist manager's thread; the new copy is taken on the main thread. A PLAY
     * waiting for this playlist starts now; otherwise the copy replaces the service's playlist only
     * when it is the same one, with the cursor kept on the track that plays. A copy with no tracks
     * is not taken.
     */
    private static void handOver(final Playlist copy) {
        final AudioService service = instance;
        if (service == null || copy == null || copy.size() == 0) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A waiting PLAY wins over the same-playlist refresh below.
                if (copy.id != null && copy.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(copy);
                    service.play(service.pendingTrackIndex);
                } else if (copy.isSamePlaylist(service.playlist)) {
                    // Puts the new copy's cursor on the track already playing. If that track is
                    // not found, the copy keeps its own cursor.
                    for (int i = 0; i < copy.size(); ++i) {
                        if (AudioItem.isSameItem(copy.getItem(i), service.currentItem)) {
                            copy.setCurrentIndex(i);
                            break;
                        }
                    }
                    // The copy gets the live state, so its rows show what plays before the next
                    // setState.
                    copy.playerState = service.state;
                    service.setPlaylist(copy);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only when it still points here, so a newer instance stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Without the extra, the player type from an earlier start stays; STATE_CHANGED sends
            // it back.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                onPlayAction(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not restart the service after killing it, so onStartCommand never sees a
        // redelivered intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than the service's, with an intent that loads it, first has
     * that playlist loaded. Without a track index (or -1) a paused track resumes, else the
     * playlist's current track (or the first) plays.
     */
    private void onPlayAction(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A PLAY for another playlist with no load intent falls through and plays from the current
        // playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the pending id keeps a later copy of that playlist from starting
                // playback.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_unable_to_start_audio_service));
            }
            // Playback starts in handOver once the loaded copy arrives.
            return;
        }
        if (playlist == null) {
            return;
        }
        // A paused track resumes in place instead of being opened again when the PLAY names no
        // track or names the current one.
        if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            resume();
        } else {
            // A current index below zero becomes 0, the first track.
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /**
     * Opens the track at index: an asset from the playlist's folder, a local file or a url.
     */
    private void play(int index) {
        // The old player is released first, so two players never run, and prepared goes back to
        // false.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        setNowPlayingText(currentItem.title);
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "audio" and uri "a.mp3", the asset path is "audio/a.mp3"; with no
                // folder it is "a.mp3".
                String path = folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it here.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String uri = currentItem.uri;
                player.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            // Playback starts in onPrepared; until then the state is Preparing and prepared is
            // false.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches the IllegalStateException and IllegalArgumentException
            // that setDataSource can throw.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track that prepares ends the retry run for the next failure.
        retryCount = 0;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(State.Playing);
    }

    /**
     * Advances by the playlist's modes: ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF
     * stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A stream is retried up to MAX_RETRIES times; other failures stop with an error broadcast.
     */
    private void fail() {
        if (currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            ++retryCount;
            // Each retry goes through play(), which releases the failed player and opens the same
            // index again.
            play(playlist.getCurrentIndex());
            return;
        }
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.audio_error_unable_to_play, title));
    }

    /**
     * A transient loss pauses and remembers to resume; a lasting loss pauses for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            // Any gain clears the flag, so a later gain does not resume a track the user paused.
            autoResume = false;
        } else if (state == State.Playing) {
            // Every loss pauses, but only AUDIOFOCUS_LOSS_TRANSIENT sets autoResume; a loss that
            // allows ducking pauses for good.
            pause();
            autoResume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Before onPrepared there is nothing to resume, and the call does nothing.
        if (player != null && prepared) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // With no current item, hasCurrentTrack is false and handOver finds no track to keep the
        // cursor on.
        currentItem = null;
        setState(State.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so the position getters return -1.
        prepared = false;
    }

    /**
     * Keeps the playlist's playerState in step, so its rows can show what plays, and keeps the
     * service in the foreground with its notification while a track is open.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        if (newState == State.Stopped) {
            // Removes the notification as well as leaving the foreground.
            stopForeground(true);
        } else {
            // Called on every other state change, so the notification's icon and title follow the
            // state.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /**
     * The notification opens the screen that owns the playlist, marked as coming from it.
     */
    private Notification buildNotification() {
        Intent open;
        if (playlist != null && playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and takes the
        // latest target. Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(state != State.Paused)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service takes the playlist's modes as its own.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The modes are also copied into the service's fields, so the getters still answer
            // after the playlist becomes null.
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != State.Stopped;
    }

    /**
     * In milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        // It is -1 also between play() and onPrepared.
        return player != null && prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}

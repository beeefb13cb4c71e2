package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen plays through the running AudioService: taps, buttons and menu items reach the
 * service, and the screen follows what the service broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    private static final String P = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.";
    private static final String URL = "http://127.0.0.1:1/a.mp3";

    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    private final List<ActivityController<Audio455056>> screens = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final List<DataSource> opened = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String key = action.equals("STATE_CHANGED") ? "STATE" : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
            heard.add(action + ":" + intent.getStringExtra(P + "extra." + key));
        }
    };
    private Audio455056 screen;

    public AudioPlaybackTest() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** The local broadcast manager outlives the test; screens left registered would hear the next one. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio455056> controller : screens) {
            controller.close();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    private ActivityController<Audio455056> launch(Intent intent) {
        ActivityController<Audio455056> controller = Robolectric.buildActivity(Audio455056.class, intent).setup();
        screens.add(controller);
        screen = controller.get();
        host.settle();
        return controller;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Title, times and the button that shows. */
    private String controls() {
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (shown(R.id.pause) ? " pause" : "") + (shown(R.id.play) ? " play" : "");
    }

    /** One mark a row: '>' marked playing (selected, indicator shown), 'o' cursor only, '-' none. */
    private String rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            boolean indicator = row.findViewById(R.id.item_indicator).getVisibility() == View.VISIBLE;
            marks.append(!indicator ? '-' : row.isSelected() ? '>' : 'o');
        }
        return marks.toString();
    }

    private String shared() {
        menu(R.id.share);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** What the player is given for the asset, as the service opens it. */
    private DataSource asset(String file) throws IOException {
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio455056/" + file)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private Playlist playlist(String id, String[] files, String[] titles, String[] types) {
        String[] descriptions = new String[files.length];
        java.util.Arrays.fill(descriptions, "");
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollows() throws IOException {
        launch(null);
        assertEquals("Track One 0:00/0:03 pause", controls());
        assertEquals(">--", rows());
        heard.clear();
        tapRow(1);
        assertTrue(heard.remove("NOW_PLAYING_TEXT_CHANGED:Track Two"));
        assertEquals("[STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", heard.toString());
        assertEquals(asset("track2.wav"), opened.get(opened.size() - 1));
        assertEquals("Track Two 0:00/0:03 pause", controls());
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("->-", rows());
        host.advance(2000);
        assertEquals("Track Two 0:02/0:03 pause", controls());
    }

    @Test
    public void buttonsAndSeekBarDriveTheService() {
        launch(null);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals("Track One 0:00/0:03 play", controls());
        host.advance(500);
        assertFalse(shown(R.id.time_current));
        host.advance(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        host.advance(500);
        assertTrue(shown(R.id.time_current));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * 0.7f;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertTrue(bar.getProgress() >= 1500);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals("Track One " + TimeFormatter.format(bar.getProgress()) + "/0:03 pause", controls());

        tap(R.id.next);
        assertEquals("Track Two 0:00/0:03 pause", controls());
        tap(R.id.prev);
        assertEquals("Track One 0:00/0:03 pause", controls());
        tap(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(controls(), controls().startsWith("No track 0:00/"));
        assertTrue(shown(R.id.play));
        assertEquals("o--", rows());
    }

    @Test
    public void whileAnotherPlaylistPlaysNextAndPreviousMoveOnlyTheCursor() {
        Playlist other = playlist("other/list", new String[] {URL}, new String[] {"A"}, new String[] {"REMOTE_FILE"});
        service.setPlaylist(other);
        host.app.startService(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        host.settle();
        assertEquals(DataSource.toDataSource(URL), opened.get(0));
        launch(null);
        assertEquals("No track 0:00/0:00 play", controls());
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.prev);
        assertEquals("o--", rows());
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("A", service.getNowPlayingText());
    }

    @Test
    public void trackEndAdvancesByTheRepeatModeAtTheEndsOfTheList() {
        launch(null);
        tapRow(2);
        tap(R.id.next);
        assertEquals("Track Three 0:00/0:03 pause", controls());
        host.advance(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(controls(), controls().startsWith("No track 0:00/"));

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(1);
        host.advance(Host.TRACK_MILLIS + 100);
        assertEquals("Track Two 0:00/0:03 pause", controls());
        assertTrue(service.getCurrentPosition() < 1000);

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        host.advance(Host.TRACK_MILLIS + 100);
        assertEquals("Track One 0:00/0:03 pause", controls());
        tap(R.id.prev);
        assertEquals("Track Three 0:00/0:03 pause", controls());
    }

    @Test
    public void shuffleWithoutRepeatPlaysEveryTrackOnceThenStops() {
        launch(null);
        tap(R.id.indicator_shuffle);
        tapRow(0);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4 && service.isPlaying(); ++i) {
            played.add(service.getNowPlayingText());
            host.advance(Host.TRACK_MILLIS + 100);
        }
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Track One", played.get(0));
        Collections.sort(played);
        assertEquals("[Track One, Track Three, Track Two]", played.toString());
    }

    @Test
    public void modeButtonsAndMenusSetTheModesOnServiceAndPlaylistAndSaveThem() {
        launch(null);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Object sequentialTint = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals("{REPEAT_MODE=ALL_TRACKS, PLAYLIST_MODE=SEQUENTIAL}",
                host.app.getSharedPreferences(P + "AudioActivity", 0).getAll().toString());
    }

    @Test
    public void menuSharesWhatPlaysStopsAndGoesToTheCurrentTrack() {
        launch(new Intent(host.app, Audio455056.class).putExtra("fromNotification", true));
        assertEquals("Listening to Audio and Contact", shared());
        tapRow(1);
        assertEquals("Listening to Track Two", shared());
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Listening to Track Two", shared());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationOpensTheOwnerScreenOnTheTrackThatPlays() {
        launch(null);
        host.advance(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio455056.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        launch(open);
        assertEquals("Track One 0:01/0:03 pause", controls());
        assertTrue(service.getCurrentPosition() >= 1000);
        tap(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reloadedAndExpandedCopiesReachTheRunningService() {
        ActivityController<Audio455056> controller = launch(null);
        controller.pause().stop();
        host.settle();
        Playlist before = service.getPlaylist();
        host.advance(Host.TRACK_MILLIS + 100);
        controller.restart().resume();
        host.settle();
        Playlist loaded = service.getPlaylist();
        assertNotSame(before, loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Track Two 0:00/0:03 pause", controls());
        assertEquals("->-", rows());

        // The expansion ends after the screen has stopped: the manager hands the new copy on.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        host.settle();
        assertSame(Audio455056_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
        host.advance(Host.TRACK_MILLIS);
        assertEquals("Track Three", service.getNowPlayingText());
    }

    @Test
    public void playWithAPlaylistLoadIntentLoadsThatPlaylistFirst() throws IOException {
        Resources res = host.app.getResources();
        Playlist saved = playlist("Audio455056/playlist_3", res.getStringArray(R.array.Audio455056_track_files),
                res.getStringArray(R.array.Audio455056_track_titles), res.getStringArray(R.array.Audio455056_track_types));
        new Playlist.PlaylistFile(saved).write(host.app, "Audio455056_playlist.json");
        Intent load = Audio455056_PlaylistManager.createLoadIntent(host.app, "Audio455056_playlist.json");
        host.app.startService(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Track Three", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStreamsAreRetriedFirst() throws IOException {
        ShadowMediaPlayer.addException(asset("track3.wav"), new IOException("unreadable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        launch(null);
        heard.clear();
        tapRow(2);
        assertEquals("ERROR:Unable to play Track Three", heard.get(heard.size() - 1));
        assertEquals("Unable to play Track Three", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setPlaylist(playlist("other/list", new String[] {URL}, new String[] {"A"}, new String[] {"REMOTE_FILE"}));
        heard.clear();
        host.app.startService(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        host.settle();
        assertEquals(3, Collections.frequency(heard, "STATE_CHANGED:Preparing"));
        assertEquals("ERROR:Unable to play A", heard.get(heard.size() - 1));
    }
}

/*
 * Robolectric tests that drive the audio screen and its playlist manager service, then check the
 * results through the shown rows, the manager's broadcasts, its stored status and the saved
 * playlist file. setUp registers one local receiver that records each matching manager broadcast
 * into seen, so a test compares that list against the expected sequence of steps, clearing it
 * first when only a later step matters. The screen tests start it through launch, which calls
 * host.settle() before handing back the controller. The last three tests work on Playlist
 * directly, using a playlist built from the screen's track arrays.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen's playlist as the program runs it: shown, expanded, saved, loaded and
 * refreshed through the playlist manager, and the playlist's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistTest {

    /**
     * Prefix shared by the manager's names: manager() appends "action." plus a name, and the
     * receiver filter appends "broadcast." plus a name.
     */
    private static final String PM = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.Audio455056.PlaylistManager.";
    /**
     * Prefix for extra keys: the receiver reads EXTRA + "STATUS", and the tests pass FILENAME and
     * the four *_RES_ID extras under it.
     */
    private static final String EXTRA = "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's files folder; tests check for it there and also write
     * their own playlists to it.
     */
    private static final String FILE = "Audio455056_playlist.json";

    /**
     * Replaced in chosenModesSurviveReloadListPositionKept to act as a new app start, so helpers
     * read this field at call time.
     */
    private Host host;
    /** Manager broadcasts as "ACTION" or "ACTION:STATUS". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other broadcast never reaches seen.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category is added to let broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot: PM + "broadcast.ERROR" with STATUS
                // "ERROR_LOADING" is recorded as "ERROR:ERROR_LOADING", and without a status just
                // "ERROR".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                seen.add(status != null ? action + ":" + status : action);
            }
        }, filter);
    }

    private ActivityController<Audio455056> launch() {
        // setup() takes the activity through create, start and resume, and host.settle() then runs
        // before any test looks at the screen.
        ActivityController<Audio455056> controller = Robolectric.buildActivity(Audio455056.class).setup();
        host.settle();
        return controller;
    }

    private static RecyclerView list(Audio455056 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Each shown row as "title / description", with "*" when its current-track mark shows. */
    private static List<String> rows(Audio455056 screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(screen);
        // Only rows the RecyclerView has laid out as children are read, so rows scrolled out of
        // view are not in the result.
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            // The marker comes first, so the current row reads like "*Track One / One second of
            // silence".
            rows.add((row.findViewById(R.id.item_indicator).getVisibility() == View.VISIBLE ? "*" : "")
                    + ((TextView) row.findViewById(R.id.item_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        return rows;
    }

    private Intent manager(String action) {
        // The explicit component sends the intent to the manager class whatever the action; the
        // action is PM + "action." + the name, such as "LOAD".
        return new Intent(PM + "action." + action, null, host.app, Audio455056_PlaylistManager.class);
    }

    private PlaylistStatus status() {
        // The status the manager last stored, which can differ from what the broadcasts in seen
        // show.
        return Audio455056_PlaylistManager.readStatus(host.app);
    }

    /** The screen's track arrays built into a playlist with the given age. */
    private static Playlist built(Context context, long timestamp) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio455056/playlist_3", "Audio");
        expander.addTracks(context.getResources().getStringArray(R.array.Audio455056_track_files),
                context.getResources().getStringArray(R.array.Audio455056_track_titles),
                context.getResources().getStringArray(R.array.Audio455056_track_descriptions),
                context.getResources().getStringArray(R.array.Audio455056_track_types));
        // Set before build so the playlist carries this age; the stale test uses one hour ahead
        // and 25 hours back.
        expander.timestamp = timestamp;
        return expander.build();
    }

    @Test
    public void screenListsTracksMarksCurrentTapPlaysLongPressOpensMenu() {
        Audio455056 screen = launch().get();
        // At start only the first row carries the mark.
        assertEquals(Arrays.asList("*Track One / One second of silence", "Track Two / Another second of silence",
                "Track Three / A last second of silence"), rows(screen));

        // Tapping the third row makes it the service's current item and moves the mark off the
        // first row.
        list(screen).getChildAt(2).performClick();
        host.settle();
        assertEquals("Track Three", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("*Track Three / A last second of silence", rows(screen).get(2));
        assertEquals("Track One / One second of silence", rows(screen).get(0));

        // A long press opens a dialog whose first entry is the track-info item, with id 1.
        list(screen).getChildAt(1).performLongClick();
        host.settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        ListAdapter entries = menu.getListView().getAdapter();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), ((MenuItem) entries.getItem(0)).getTitle().toString());
        assertEquals(1, ((MenuItem) entries.getItem(0)).getItemId());
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoads() {
        ActivityController<Audio455056> first = launch();
        // On a first start there is no file yet, so loading reports NOT_FOUND, then the tracks are
        // expanded and saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
        assertEquals(3, rows(first.get()).size());
        first.pause().stop().destroy();
        host.settle();
        seen.clear();

        Audio455056 later = launch().get();
        // Only the first broadcast is checked: the file saved by the first launch is loaded, and
        // the stored status then reads SAVED.
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(3, rows(later).size());
    }

    @Test
    public void withoutFilesFolderScreenBuildsPlaylistItself() throws Exception {
        File files = host.app.getFilesDir();
        // Replaces the files folder with a plain file of the same name, so nothing can be saved or
        // loaded inside it.
        assertTrue(files.delete() && files.createNewFile());
        Audio455056 screen = launch().get();
        assertEquals(Arrays.asList("*Track One / One second of silence", "Track Two / Another second of silence",
                "Track Three / A last second of silence"), rows(screen));
        // No manager broadcast arrives and the toolbar has no refresh entry, yet the rows match
        // the normal start.
        assertTrue(seen.isEmpty());
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals("Track One", host.service(AudioService.class).getCurrentItem().title);
        // A fresh screen leaves the track that plays alone.
        host.advance(Host.TRACK_MILLIS + 100);
        // After one track's length plus 100 ms, a new launch finds the service on the second track
        // instead of resetting it to the first.
        launch();
        assertEquals("Track Two", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void refreshExpandsWithProgressStopSavesRestartReloads() {
        ActivityController<Audio455056> controller = launch();
        seen.clear();
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // While the refresh runs, its action view stays expanded as a progress display, and it
        // collapses once settling is done.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals("*Track One / One second of silence", rows(controller.get()).get(0));
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());

        File file = new File(host.app.getFilesDir(), FILE);
        // Deleting the file shows that stopping the screen writes it again.
        assertTrue(file.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(file.isFile());
        // Time moves past one track, so after the restart the mark sits on the second row.
        host.advance(Host.TRACK_MILLIS + 500);
        seen.clear();
        controller.restart().resume();
        host.settle();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals("*Track Two / Another second of silence", rows(controller.get()).get(1));
        assertEquals(3, rows(controller.get()).size());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void chosenModesSurviveReloadListPositionKept() {
        // With the 300dp height, scrolling to row 2 leaves a first fully visible position above 0,
        // which is what makes the kept-position check meaningful.
        ActivityController<Audio455056> first = launch();
        Audio455056 screen = first.get();
        // One tap on shuffle and two on repeat end on SHUFFLE and ALL_TRACKS, the modes asserted
        // after the new start.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Copied so the order can be compared after the service it came from is gone.
        List<Integer> order = new ArrayList<>(host.service(AudioService.class).getPlaylist().playOrder);
        list(screen).scrollToPosition(2);
        host.settle();
        int shown = ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        first.pause().stop().destroy();
        host.settle();

        host = new Host(); // the app starts again: new services, no playlist in memory
        Audio455056 later = launch().get();
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The same shuffled order comes back after the reload; it is not shuffled again.
        assertEquals(order, service.getPlaylist().playOrder);
        assertTrue(shown > 0);
        assertEquals(shown, ((LinearLayoutManager) list(later).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void managerErrorPathsKeepTheirStatus() throws Exception {
        // LOAD without FILENAME stores ERROR_LOADING, LOAD with a name but no file stores
        // NOT_FOUND, and EXPAND without resource extras stores ERROR_EXPANDING.
        host.app.startService(manager("LOAD"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        host.app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        host.app.startService(manager("EXPAND"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // Failures are broadcast as ERROR with their status, but a missing file comes as
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_EXPANDING"), seen);

        seen.clear();
        new Playlist.PlaylistFile(built(host.app, System.currentTimeMillis())).write(host.app, FILE);
        host.app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // CANCEL is started right after LOAD, with no settle between them, so the load ends as
        // CANCELLED_LOADING.
        host.app.startService(manager("CANCEL"));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // Gives the manager a current playlist before the expand that CANCEL then interrupts.
        Audio455056_PlaylistManager.setCurrentPlaylist(built(host.app, 1L));
        host.app.startService(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio455056_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio455056_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio455056_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio455056_track_types));
        host.app.startService(manager("CANCEL"));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), seen);
    }

    @Test
    public void stalePlaylistIsBuiltAgainAgeCheckOnlyWhenAsked() throws Exception {
        long now = System.currentTimeMillis();
        // A timestamp one hour in the future makes the load report STALE.
        new Playlist.PlaylistFile(built(host.app, now + 60L * 60 * 1000)).write(host.app, FILE);
        host.app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        assertEquals(PlaylistStatus.STALE, status());
        // A copy that is 25 hours old with its first item removed, loaded through
        // createLoadIntent, still reports FRESH, unlike the direct LOAD above.
        Playlist old = built(host.app, now - 25L * 60 * 60 * 1000);
        old.items.remove(0);
        new Playlist.PlaylistFile(old).write(host.app, FILE);
        host.app.startService(Audio455056_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        assertEquals(PlaylistStatus.FRESH, status());

        seen.clear();
        Audio455056 screen = launch().get();
        // The screen's own start rejects that file as STALE, rebuilds all three tracks and saves
        // them, so the saved timestamp is not older than now.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(3, rows(screen).size());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(host.app, FILE);
        assertTrue(saved.timestamp >= now);
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist playlist = built(host.app, 1L);
        playlist.setCurrentIndex(2);
        // With the default repeat mode, an automatic step from the last track returns false and
        // stays on index 2.
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same index on an automatic step, but a manual step from 0 still
        // moves on to 1.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps 2 to 0 going forward and 0 back to 2 with previous().
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous() from the first track fails and leaves the index at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledAdvanceFollowsPlayOrder() {
        Playlist playlist = built(host.app, 1L);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Steps follow this order of indices, so from 2 the next is 0 and then 1; an automatic
        // step past the end of the order fails.
        playlist.playOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // After previous() the current index is 0, and shuffle() puts it first while keeping each
        // of the three indices once.
        playlist.shuffle();
        assertEquals(Integer.valueOf(0), playlist.playOrder.get(0));
        assertEquals(3, new java.util.HashSet<>(playlist.playOrder).size());
    }

    @Test
    public void fileRoundTripKeepsItemsModesAndOrder() throws Exception {
        Playlist playlist = built(host.app, 1234L);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistFile(playlist).write(host.app, "round.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, "round.json");
        Playlist back = new Playlist(file, host.app, (byte) 0);
        assertEquals(playlist.items, back.items);
        // The folder read back is "Audio455056", although the expander was given "Audio".
        assertEquals(Arrays.asList("Audio455056/playlist_3", "Audio455056", "SHUFFLE", "ONE_TRACK", "[1, 2, 0]", "1", "1234"),
                Arrays.asList(back.id, back.folder, back.shuffleMode.name(), back.repeatMode.name(),
                        String.valueOf(back.playOrder), String.valueOf(back.getCurrentIndex()), String.valueOf(back.timestamp)));
        try {
            // Reading a file that does not exist must throw FileNotFoundException; fail() runs
            // only if it does not.
            new Playlist.PlaylistFile().read(host.app, "absent.json");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track context menu's "Track info" shows the progress dialog, then the info dialog
 * filled from the track's metadata or, for a live stream, from its server's 7.html page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private Audio455056 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio455056.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsMetadata() throws Exception {
        // The app opens the asset through a descriptor. The transform keys the data source by its
        // start offset, so an asset at offset N is found under "asset@N".
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio455056/track2.wav");
        long offset = fd.getStartOffset();
        fd.close();
        DataSource.setFileDescriptorTransform((descriptor, off) -> "asset@" + off);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(1);
        assertEquals("Asset Song", text(dialog, R.id.title_text));
        assertEquals("Asset Album", text(dialog, R.id.album_text));
        assertEquals("Asset Artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("Another second of silence", text(dialog, R.id.description_text));
        // A track that is not a live stream has no server status section.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /**
     * A remote file's missing values hide their sections, and a missing title falls back to the
     * playlist's title for the track.
     */
    @Test
    public void remoteTrackShowsItsMetadataAndHidesWhatIsMissing() throws Exception {
        String url = "http://127.0.0.1:9/remote.mp3";
        // The empty description must hide its section. The title comes from the playlist because
        // the metadata has none.
        add(AudioItem.Type.REMOTE_FILE, url, "Remote title", "");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        // The asset playlist holds indexes 0 to 2, so the added track is 3.
        Dialog dialog = trackInfo(3);
        assertEquals("Remote title", text(dialog, R.id.title_text));
        assertEquals("Remote Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // Status fields in order: current listeners 12, stream up 1, peak 40, max 100, unique 9,
        // bitrate 128, then the song. The &amp; entity must be decoded.
        String stream = serve(200, "<html><body>12,1,40,100,9,128,Artist - Song &amp; more</body></html>", null);
        add(AudioItem.Type.LIVE_STREAM, stream, "Radio", "Live radio");

        Dialog dialog = trackInfo(3);
        // Lines are joined with the platform separator, so the expectation must use it too.
        String nl = System.getProperty("line.separator");
        // Title, a blank line, then the stream's current song.
        assertEquals("Radio" + nl + nl + "Artist - Song & more", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live radio", text(dialog, R.id.description_text));
    }

    /**
     * A page that is not a status line, and a server that answers 404, give the title and
     * description only.
     */
    @Test
    public void liveStreamWithoutStatusShowsTitleAndDescriptionOnly() throws Exception {
        for (int code : new int[] {200, 404}) {
            String stream = serve(code, "<html><body>not a status line</body></html>", null);
            Dialog dialog = trackInfo(add(AudioItem.Type.LIVE_STREAM, stream + "/", "Radio", "Live radio"));
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("Live radio", text(dialog, R.id.description_text));
            // The host shows a kept dialog again without onPrepareDialog; a device prepares it anew.
            screen.removeDialog(2);
            // Each round serves on a new free port, so the old server is stopped first.
            server.stop(0);
        }
    }

    /**
     * The stream's server holds its answer until the progress dialog was cancelled; the late
     * answer opens no info dialog.
     */
    @Test
    public void cancellingTheProgressDialogShowsNoInfo() throws Exception {
        // The handler waits on this latch, so the answer arrives only after the cancel.
        CountDownLatch release = new CountDownLatch(1);
        String stream = serve(200, "12,1,40,100,9,128,Late song", release);
        screen.onContextItemSelected(menuItem(6, add(AudioItem.Type.LIVE_STREAM, stream, "Radio", "")));
        // Kept so its status can still be checked after the dialog is cancelled.
        TrackInfoTask task = screen.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        release.countDown();
        // Up to 400 settles, each at least about 150 ms, for the late answer to end the task.
        for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; ++i) {
            host.settle();
        }
        assertTrue(task.isCancelled() && task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        // No dialog was shown after the progress dialog, and the info dialog was never created.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /**
     * Selects "Track info" for the track, checks that the progress dialog shows while the task
     * runs, waits for the task and returns the info dialog shown after it.
     */
    private Dialog trackInfo(int index) throws Exception {
        screen.onContextItemSelected(menuItem(6, index));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Fails with a timeout after 20 s. The progress dialog is removed on the main thread,
        // which settle runs.
        screen.pendingTask.get(20, TimeUnit.SECONDS);
        host.settle();
        // The host's removeDialog forgets the dialog without dismissing it; a device dismisses it.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static RoboMenuItem menuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * The section's text, or null when the section is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both GONE and INVISIBLE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Adds a track to the running screen's playlist; returns its index.
     */
    private int add(AudioItem.Type type, String uri, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = uri;
        builder.title = title;
        builder.description = description;
        Playlist playlist = Audio455056_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(builder.build());
        screen.playlistView.getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    /**
     * Serves body with the given status at /7.html on the loopback address; returns the stream
     * url whose status page that is.
     */
    private String serve(int code, String body, CountDownLatch release) throws Exception {
        // Port 0 takes any free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (release != null) {
                    // It answers after 20 s even when never released; the await result is not
                    // checked.
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The base url without a path; the status page lives at /7.html under it.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

/*
 * Tests the track context menu's sound setting from end to end, with the screen, the services and
 * the broadcast receiver all running in one Host. Each test picks a menu group for the sound type
 * (1 ringtone, 2 notification, 3 alarm, going by the asserted sound types) and a track index,
 * settles, and then checks the broadcasts collected in results, the default sound URIs and the
 * copied files. The permission tests answer the screen's dialogs and requests in the order the
 * screen makes them.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The track context menu sets a track as ringtone, notification or alarm sound, after
 * the WRITE_SETTINGS and storage permission steps, through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Host host;
    private Audio455056 screen;
    /**
     * Every RINGTONE_SET and ERROR broadcast, in the order received; a test that expects no sound
     * set checks that it is still empty.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Host comes first: it clears LocalBroadcastManager's instance, so the receiver below must
        // be registered after it, or it would sit on a discarded manager.
        host = new Host();
        // Storage counts as mounted by default; the one test that removes it restores it
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio455056.class).setup().get();
        host.settle();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void grantedRunSetsEachSoundToTheCopiedTrack() throws Exception {
        // Granted up front, so the only permission step left is WRITE_SETTINGS, which this test
        // never denies.
        shadowOf(host.app).grantPermissions(STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; ++group) {
            // Group g with index g-1 sets track1 as ringtone, track2 as notification and track3 as
            // alarm, so each copy's name follows from the loop variable.
            select(group, group - 1);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), "track" + group + ".wav");
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
            try (InputStream asset = host.app.getAssets().open("Audio455056/track" + group + ".wav")) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    /**
     * A local file and a downloaded remote file (named by its url) are copied from where they
     * are; RINGTONE_SET names each copy.
     */
    @Test
    public void localAndDownloadedFilesAreCopied() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        File local = new File(host.app.getFilesDir(), "local song.mp3");
        File download = new File(host.app.getCacheDir(), "1a2b_download.mp3");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        Files.write(download.toPath(), new byte[] {4, 5});
        String url = "http://127.0.0.1:9/music/remote.mp3";
        // The cache maps the url to the downloaded file and keeps it, so the service finds the
        // track on disk without any network.
        AudioCacheService.getCache("audio_cache.dat").setPath(url, download.getPath());
        AudioCacheService.getCache("audio_cache.dat").setKeep(url, true);

        select(2, add(AudioItem.Type.LOCAL_FILE, Uri.fromFile(local).toString()));
        select(2, add(AudioItem.Type.REMOTE_FILE, url));
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // The downloaded copy takes the url's last segment, remote.mp3, and not the cache file's
        // own name.
        File[] copies = {new File(folder, "local song.mp3"), new File(folder, "remote.mp3")};
        assertEquals(2, results.size());
        for (int i = 0; i < 2; ++i) {
            assertEquals(Uri.fromFile(copies[i]).toString(), results.get(i).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        }
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copies[0].toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(copies[1].toPath()));
        // Both selections targeted the notification sound, so the second one, the remote copy, is
        // what remains set.
        assertEquals(Uri.fromFile(copies[1]), RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * A remote track that was never downloaded cannot be copied: ERROR tells why and the sound
     * stays as it was.
     */
    @Test
    public void serviceReportsATrackItCannotCopy() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // No cache entry exists for this url, so there is nothing to copy.
        select(3, add(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:9/never.mp3"));
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        assertEquals(host.app.getString(R.string.ringtone_error_not_downloaded),
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // The alarm sound was never set in this fresh setup, so null shows the failure left it
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Without WRITE_SETTINGS the screen asks for it and opens the settings screen; the grant
     * (result 50) goes on to the sound.
     */
    @Test
    public void writeSettingsIsAskedForFirst() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Denies WRITE_SETTINGS, so the first selection stops at the confirmation dialog and
        // broadcasts nothing.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        assertEquals(0, results.size());
        confirm();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        assertEquals(50, request.requestCode);
        // The permission has to be allowed before the result comes back, because the screen's
        // handling of request 50 goes on to set the sound.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        assertEquals("track1.wav", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
    }

    /**
     * The storage permission is requested (after the rationale when one is due); a denial sets
     * nothing, a grant sets the sound of the track asked for.
     */
    @Test
    public void storagePermissionIsRequested() {
        // Storage is not granted here, so the screen requests it; the request code matches the
        // menu group, which is 1 here and 3 below.
        select(1, 2);
        answer(1, false);
        assertEquals(0, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With a rationale due, the screen shows its dialog first and starts no request until that
        // dialog is confirmed.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 2);
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        confirm();
        answer(3, true);
        assertEquals("track3.wav", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM).getLastPathSegment());
    }

    /**
     * A live stream, missing storage and a ringtone on a device without telephony are refused
     * with a message; without telephony the menu has no Ringtone entry at all.
     */
    @Test
    public void soundsThatCannotBeSetAreExplained() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Notification is refused for a live stream; the toast names the sound type through its
        // string argument.
        select(2, add(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1:9/live"));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Restored so the menu and telephony checks below are not refused for missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With telephony present, group 1 (Ringtone) appears between 6 and the other sound groups.
        assertEquals(List.of(6, 1, 2, 3, 4), menuGroups());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of(6, 2, 3, 4), menuGroups());
        // Calling the handler directly shows that the screen refuses the ringtone itself, even
        // though the menu entry is gone.
        select(1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.size());
    }

    /**
     * The groups of the context menu the screen builds for the first track, in order.
     */
    private List<Integer> menuGroups() {
        List<Integer> groups = new ArrayList<>();
        // A dynamic proxy stands in for the menu and records the group id of each four-argument
        // add (group, id, order, title). Every call answers null, so this only works while the
        // screen ignores what the menu returns.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        // Index 0 is the first track of the playlist.
        screen.onCreateTrackContextMenu(menu, 0);
        return groups;
    }

    /**
     * Presses OK on the confirmation dialog the screen shows.
     */
    private void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the positive button runs the screen's OK handler; settle then delivers any
        // service intent it started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Adds a track to the running screen's playlist; returns its index.
     */
    private int add(AudioItem.Type type, String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = uri;
        builder.title = "Added";
        // The list is changed in place and the adapter is notified, so the screen sees the new
        // row; the index is the new last position.
        Playlist playlist = Audio455056_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(builder.build());
        screen.playlistView.getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    /**
     * Answers the screen's storage permission request the way the system does.
     */
    private void answer(int requestCode, boolean granted) {
        // The permission request reaches Robolectric as a started activity for result, so its
        // request code can be checked here before answering.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        if (granted) {
            // The grant must be in place before the result arrives, so the screen's permission
            // check passes when it goes on.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Result 0 means granted and -1 denied, carried under the extra keys a system permission
        // result uses.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1});
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
        host.settle();
    }

    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this process's uid and package, which the screen
        // checks before it sets a sound.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void select(int group, int index) {
        // The item id is the track index and the group is the sound type, which is how the screen
        // reads a selection.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Settling delivers the intent the screen started to its service and lets the service's
        // broadcast reach results.
        host.settle();
    }
}

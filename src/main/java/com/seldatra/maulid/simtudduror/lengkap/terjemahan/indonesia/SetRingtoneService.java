package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound, on its worker
 * thread. The track is copied, under its own file name, into the public folder for that kind of
 * sound (Ringtones, Notifications or Alarms on external storage), and the copy becomes the
 * default sound of that kind.
 *
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's assets folder, for asset
 * tracks) and RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm: the RingtoneManager.TYPE_*
 * values). Where the track comes from depends on its type: an asset track from the app's assets,
 * a local file from its path, a remote file only from the audio cache once it was downloaded; a
 * live stream cannot be a sound.
 *
 * Broadcasts RINGTONE_SET (with RINGTONE_URI, the copy's file uri as a string, and RINGTONE_TYPE)
 * when it worked, or ERROR (with ERROR_MESSAGE, a message for the user, and RINGTONE_TYPE) when it
 * did not; both through LocalBroadcastManager with the DEFAULT category.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR =
            "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.SetRingtoneService.ERROR";

    /**
     * The audio cache the playlist screen makes current; remote tracks are only taken from it.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The name is that of the worker thread; intents are handled one at a time on it.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track and sets the copy as the default sound, then broadcasts RINGTONE_SET; any
     * failure on the way broadcasts ERROR instead and leaves the current default as it was.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, and nothing is broadcast for it.
        if(intent == null) {
            return;
        }
        // 0 when the extra is missing; copyTrack rejects 0 with ERROR, and the broadcast then
        // carries 0.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if(item == null) {
                throw new SetSoundException(getString(R.string.ringtone_error_no_item));
            }
            // The copy is made before the system setting changes, so a failed copy leaves the
            // current default untouched.
            File copy = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = Uri.fromFile(copy);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            // The intent's categories must all be in a receiver's filter, so receivers have to
            // list CATEGORY_DEFAULT.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch(SetSoundException e) {
            broadcastError(e.getMessage(), type);
        } catch(IOException e) {
            // An IOException without a message shows as the text "null".
            broadcastError(getString(R.string.ringtone_error_copy, String.valueOf(e.getMessage())), type);
        } catch(SecurityException e) {
            // Writing the system setting needs WRITE_SETTINGS, and the copy needs storage access.
            broadcastError(getString(R.string.ringtone_error_permission), type);
        }
    }

    /**
     * Copies the track into the public folder for type under its own file name (an existing file
     * of that name is replaced) and returns the copy: an asset from the playlist's folder, a
     * local file from its path, a remote file from the audio cache once it was downloaded.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws SetSoundException, IOException {
        // Checked first, so a live stream creates no folder.
        if(item.type.isLiveStream()) {
            throw new SetSoundException(getString(R.string.ringtone_error_live_stream));
        }
        String directoryType;
        // Only the three single types are accepted; combined values such as TYPE_ALL (7) end in
        // ERROR.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            }
            default: {
                throw new SetSoundException(getString(R.string.ringtone_error_bad_type, type));
            }
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result is not checked; when the folder cannot be made, opening the output file below
        // throws an IOException.
        directory.mkdirs();

        InputStream input;
        String fileName;
        if(item.isAsset()) {
            // Assets are opened as folder/file, or by the bare file name when the playlist has
            // no folder.
            input = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            // The last path segment of the asset name: for example "sounds/a.mp3" gives "a.mp3".
            fileName = Uri.parse(item.uri).getLastPathSegment();
        } else {
            File source;
            if(item.isRemote()) {
                AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE_NAME);
                // Both the cache entry and the file on disk must exist; an entry whose file was
                // deleted counts as not downloaded.
                if(cache == null || !cache.isCached(item.uri) || !new File(cache.getPath(item.uri)).isFile()) {
                    throw new SetSoundException(getString(R.string.ringtone_error_not_downloaded));
                }
                source = new File(cache.getPath(item.uri));
                fileName = Uri.parse(item.uri).getLastPathSegment();
            } else {
                source = new File(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
                fileName = source.getName();
            }
            // For local tracks this is the only check; a directory or a missing file stops here.
            if(!source.isFile()) {
                throw new SetSoundException(getString(R.string.ringtone_error_not_found, source.getPath()));
            }
            input = new FileInputStream(source);
        }
        // "sound" when no name could be taken, so the copy then has no extension.
        File copy = new File(directory, fileName != null ? fileName : "sound");
        // The input is a resource of this try, so it is closed even when creating the output file
        // throws.
        try(InputStream in = input; FileOutputStream output = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        return copy;
    }

    /**
     * Uses the same category and type extra as the success broadcast, so one filter receives both
     * outcomes.
     */
    private void broadcastError(String message, int type) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A failure whose message is ready to show to the user.
     */
    private static class SetSoundException extends Exception {

        private static final long serialVersionUID = 1L;

        SetSoundException(String message) {
            super(message);
        }
    }
}

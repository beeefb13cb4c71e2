package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track and sets the copy as the default sound, then broadcasts RINGTONE_SET; any
     * failure on the way broadcasts ERROR instead and leaves the current default as it was.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        // The item is the app's own Parcelable, so its class loader has to read it.
        intent.setExtrasClassLoader(AudioItem.class.getClassLoader());
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            AudioItem item = getAudioItem(intent);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            File copy = copyTrack(item, folder, type);
            Uri uri = Uri.fromFile(copy);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch(SetSoundException e) {
            broadcastError(e.getMessage(), type);
        } catch(SecurityException e) {
            // Writing the system setting needs WRITE_SETTINGS, and the copy needs storage access.
            broadcastError(getString(R.string.ringtone_error_permission), type);
        } catch(RuntimeException e) {
            broadcastError(getString(R.string.ringtone_error_failed), type);
        }
    }

    /**
     * The item in AUDIO_ITEM; a missing item, one of another class or one without a uri is an
     * error.
     */
    private AudioItem getAudioItem(Intent intent) throws SetSoundException {
        Parcelable extra;
        try {
            extra = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        } catch(RuntimeException e) {
            extra = null;
        }
        if(!(extra instanceof AudioItem)) {
            throw new SetSoundException(getString(R.string.ringtone_error_no_item));
        }
        AudioItem item = (AudioItem) extra;
        if(item.uri == null || item.uri.length() == 0) {
            throw new SetSoundException(getString(R.string.ringtone_error_no_item));
        }
        return item;
    }

    /**
     * Copies the track into the public folder for type, keeping its file name, and returns the
     * copy. An existing file of that name is replaced. A local file that is already that file is
     * used as it is.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws SetSoundException {
        if(item.type == null || item.type.isLiveStream()) {
            throw new SetSoundException(getString(R.string.ringtone_error_live_stream));
        }
        String directoryType = getDirectoryType(type);
        if(directoryType == null) {
            throw new SetSoundException(getString(R.string.ringtone_error_bad_type, type));
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if(directory == null) {
            throw new SetSoundException(getString(R.string.ringtone_error_no_storage));
        }
        if(!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new SetSoundException(getString(R.string.ringtone_error_no_folder, directory.getPath()));
        }

        File sourceFile = null;
        String fileName;
        switch(item.type) {
            case ASSET: {
                fileName = getLastSegment(item.uri);
                break;
            }
            case LOCAL_FILE: {
                sourceFile = new File(getLocalPath(item.uri));
                fileName = sourceFile.getName();
                break;
            }
            case REMOTE_FILE: {
                sourceFile = getCachedFile(item.uri);
                fileName = getRemoteFileName(item.uri);
                if(fileName.length() == 0) {
                    fileName = sourceFile.getName();
                }
                break;
            }
            default: {
                throw new SetSoundException(getString(R.string.ringtone_error_live_stream));
            }
        }
        fileName = toSafeFileName(fileName);
        if(fileName.length() == 0) {
            throw new SetSoundException(getString(R.string.ringtone_error_no_item));
        }
        File copy = new File(directory, fileName);

        if(sourceFile != null && isSameFile(sourceFile, copy)) {
            return copy;
        }
        InputStream input = null;
        try {
            if(sourceFile != null) {
                input = new FileInputStream(sourceFile);
            } else {
                String assetPath;
                // Assets are opened as folder/file, or by the bare file name when the playlist
                // has no folder.
                if(folder == null || folder.length() == 0) {
                    assetPath = item.uri;
                } else {
                    assetPath = folder + "/" + item.uri;
                }
                input = getAssets().open(assetPath);
            }
            writeFile(input, copy);
        } catch(FileNotFoundException e) {
            // Opening the asset or the local file failed: there is no such track to copy.
            String name = sourceFile != null ? sourceFile.getPath() : item.uri;
            throw new SetSoundException(getString(R.string.ringtone_error_not_found, name));
        } catch(IOException e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            throw new SetSoundException(getString(R.string.ringtone_error_copy, reason));
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    // The copy is written already.
                }
            }
        }
        return copy;
    }

    /**
     * The downloaded file of a remote track: the audio cache has to hold the track as cached and
     * its file has to exist, or the track is not downloaded.
     */
    private File getCachedFile(String uri) throws SetSoundException {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE_NAME);
        String path = null;
        if(cache != null && cache.isCached(uri)) {
            path = cache.getPath(uri);
        }
        if(path == null || path.length() == 0) {
            throw new SetSoundException(getString(R.string.ringtone_error_not_downloaded));
        }
        File file = new File(path);
        if(!file.isFile()) {
            throw new SetSoundException(getString(R.string.ringtone_error_not_downloaded));
        }
        return file;
    }

    /**
     * Writes input to file, replacing it. A copy that fails half way is deleted, so no broken
     * sound is left in the folder.
     */
    private static void writeFile(InputStream input, File file) throws IOException {
        OutputStream output = null;
        boolean done = false;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
            done = true;
        } finally {
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e) {
                    done = false;
                }
            }
            if(!done) {
                file.delete();
            }
        }
    }

    /**
     * The public folder for a sound type (1, 2 or 4), or null for any other value.
     */
    private static String getDirectoryType(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return Environment.DIRECTORY_RINGTONES;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * A local track's path: the path of a "file://" uri (with its escapes decoded), or the uri
     * itself when it is a plain path.
     */
    private static String getLocalPath(String uri) {
        if(uri.regionMatches(true, 0, "file://", 0, 7)) {
            String path = Uri.parse(uri).getPath();
            return path != null ? path : "";
        }
        return uri;
    }

    /**
     * The file name in a remote track's url: its last path segment, without query or fragment;
     * "" when the url has no path.
     */
    private static String getRemoteFileName(String uri) {
        String segment = null;
        try {
            segment = Uri.parse(uri).getLastPathSegment();
        } catch(RuntimeException e) {
            segment = null;
        }
        return segment != null ? segment : "";
    }

    /**
     * What follows the last '/' of a path.
     */
    private static String getLastSegment(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The name with the characters that file systems refuse turned into '_'.
     */
    private static String toSafeFileName(String name) {
        if(name == null) {
            return "";
        }
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if(".".equals(safe) || "..".equals(safe)) {
            return "";
        }
        return safe;
    }

    /**
     * True when both name the same file, so copying one onto the other would empty it.
     */
    private static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch(IOException e) {
            return a.getAbsolutePath().equals(b.getAbsolutePath());
        }
    }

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

package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;
import android.net.Uri;

import com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio cache: one CacheItem per track, keyed by the track's uri, kept in least-recently-used
 * order (every read or write of an entry counts as a use). The map holds at most capacity
 * entries that are not kept; when a new entry would pass the capacity the least recently used
 * entry that is not kept is dropped and its file deleted.
 *
 * Every method is synchronized on the map, since the cache service changes it on the main thread
 * while the saver, the updater and the screen's sync task read or change it on their own
 * threads.
 */
public class AudioCacheMap {

    /**
     * Told when an entry was dropped to make room and its file deleted; result is false when the
     * file could not be deleted.
     */
    public interface CacheEventListener {
        void onDeleted(String itemKey, String path, boolean result);
    }

    /**
     * A placeholder for "no cache"; it is compared by identity and must not be written to.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The first int of a cache file; a file that starts with any other value is not read.
     */
    private static final int FILE_VERSION = 1;

    /**
     * The folder, inside the app's cache folder, that holds the downloaded tracks.
     */
    private static final String DIRECTORY_NAME = "audio";

    /**
     * Volatile since the service sets them on the main thread while other threads may change
     * entries and so call them.
     */
    public volatile CacheEventListener eventListener;
    public volatile StatusListener statusListener;

    private final int capacity;

    /**
     * In access order: the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(int capacity, CacheEventListener listener) {
        this.capacity = capacity;
        this.eventListener = listener;
        // Access order (true): get and put move the entry to the end, so even lookups change the
        // map's structure and need the lock.
        this.entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey does not count as a use, so it leaves the order alone.
        return key != null && entries.containsKey(key);
    }

    /**
     * The entry itself (changes made through the map show in it), or a new empty item when the
     * key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        if (item == null) {
            // The empty item is not added; changing it changes nothing in the map.
            return CacheItem.empty();
        }
        return item;
    }

    /**
     * NONE when the key is not in the map.
     */
    public synchronized Status getStatus(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        if (item == null || item.status == null) {
            return Status.NONE;
        }
        return item.status;
    }

    /**
     * Sets whether the entry is kept (its cached flag), creating the entry when absent. A kept
     * entry is never dropped to make room.
     */
    public synchronized void setKeep(String key, boolean keep) {
        if (key == null) {
            return;
        }
        // Adding the entry may drop another one to make room.
        obtain(key).cached = keep;
    }

    /**
     * Sets the entry's status, creating the entry when absent, then tells the status listener
     * (when one is set) even if the status was already the same.
     */
    public synchronized void setStatus(String key, Status status) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        // Null is stored as NONE so writeTo, copies and listeners never see null.
        item.status = status != null ? status : Status.NONE;
        // The listener runs on the caller's thread with this map's lock held.
        notifyStatusChanged(key, item.status);
    }

    /**
     * Sets the saved playback position and the status together, creating the entry when absent,
     * then tells the status listener like setStatus.
     */
    public synchronized void setProgressStatus(String key, int progress, Status status) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status != null ? status : Status.NONE;
        notifyStatusChanged(key, item.status);
    }

    /**
     * Sets the saved playback position in milliseconds, creating the entry when absent. The
     * status listener is not told.
     */
    public synchronized void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        obtain(key).progress = progress;
    }

    /**
     * The full path of the entry's file; "" when the key is not in the map or has no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        if (item == null || item.path == null) {
            return "";
        }
        return item.path;
    }

    /**
     * Sets the entry's file, creating the entry when absent; the file name becomes the part of
     * the path after its last '/'. A null path clears both.
     */
    public synchronized void setPath(String key, String path) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        if (path == null) {
            path = "";
        }
        item.path = path;
        int separator = path.lastIndexOf('/');
        // Example: ".../cache/audio/1a2b_track.mp3" gives "1a2b_track.mp3"; a path without '/' is
        // its own file name.
        item.fileName = separator >= 0 ? path.substring(separator + 1) : path;
    }

    /**
     * A path in getDirectory() for the track with this uri: the uri's hash in hex, then '_' and
     * the uri's last path segment with every character other than letters, digits, '.', '_' and
     * '-' replaced by '_', so the same uri always gets the same path and two uris with the same
     * last segment do not share a file. "" when there is no cache folder (no context).
     */
    public synchronized String createPath(String key) {
        String directory = getDirectory();
        if (key == null || directory.length() == 0) {
            return "";
        }
        String segment = Uri.parse(key).getLastPathSegment();
        // A negative hashCode gives eight two's-complement hex digits, never a '-'. Example: the
        // last segment "Surat 1.mp3" becomes "Surat_1.mp3". A uri with no path segment uses
        // "audio".
        String name = Integer.toHexString(key.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * The entry's file name inside the cache folder; "" when the key is not in the map.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        if (item == null || item.fileName == null) {
            return "";
        }
        return item.fileName;
    }

    /**
     * Whether the entry is kept (its file was downloaded); false when the key is not in the map.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * The absolute path of the "audio" folder in the app's cache folder; "" when the application
     * has no context yet. The folder is not created here.
     */
    public synchronized String getDirectory() {
        Context context = MainApplication.getContext();
        if (context == null) {
            return "";
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return "";
        }
        return new File(cacheDir, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Adds copies of the other map's entries that this map lacks. Where both maps hold the key,
     * the other's entry replaces this one only if it is kept and this one is not. The other map is
     * left unchanged, and no listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's entries are copied under its own lock first, so the two locks are never
        // held together and two merges in opposite directions cannot deadlock.
        List<String> keys = new ArrayList<String>();
        List<CacheItem> items = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                keys.add(entry.getKey());
                // Copied so later changes to the other map do not show here; copyOf also turns
                // null fields into NONE and "".
                items.add(copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); ++i) {
                String key = keys.get(i);
                CacheItem theirs = items.get(i);
                CacheItem mine = entries.get(key);
                if (mine == null) {
                    // When the map is full this can drop an entry merged earlier in this same
                    // loop.
                    makeRoom();
                    entries.put(key, theirs);
                } else if (theirs.cached && !mine.cached) {
                    // The replaced entry's file is left on disk; the put also marks the key as
                    // most recently used.
                    entries.put(key, theirs);
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first: a version int, a count, then per entry the
     * key, file name, path, cached flag, status name and progress. The stream is flushed, not
     * closed.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No stream to write the audio cache to");
        }
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // readFrom checks this first; the layout written below and readFrom must change together
        // with FILE_VERSION.
        data.writeInt(FILE_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
            // encoded bytes; the stream is then left partly written.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.path != null ? item.path : "");
            data.writeBoolean(item.cached);
            // Stored by name: renaming a Status constant makes older files fail in readFrom.
            data.writeUTF((item.status != null ? item.status : Status.NONE).name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo into a new map of the given capacity, with no listeners.
     * Entries are taken as they are, even past the capacity (no file is deleted while reading).
     * Throws IOException when the stream is not such a file: another version, a negative count,
     * an unknown status, too few bytes or bytes left over. The stream is not closed.
     */
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        if (in == null) {
            throw new IOException("No stream to read the audio cache from");
        }
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int version = data.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Not an audio cache file (version " + version + ")");
        }
        // A huge count is not rejected here; reading then fails on too few bytes.
        int count = data.readInt();
        if (count < 0) {
            throw new IOException("Not an audio cache file (count " + count + ")");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < count; ++i) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.path = data.readUTF();
            item.cached = data.readBoolean();
            String statusName = data.readUTF();
            try {
                item.status = Status.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache file (status " + statusName + ")");
            }
            item.progress = data.readInt();
            // The file lists the least recently used first, so putting in that order restores the
            // use order; this put skips makeRoom.
            map.entries.put(key, item);
        }
        // Any further byte means the file holds more than its count said.
        if (data.read() != -1) {
            throw new IOException("Not an audio cache file (data after the last entry)");
        }
        return map;
    }

    /**
     * The entry for the key, added (after making room) when absent. The caller holds the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            makeRoom();
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Before an entry is added: while the map is full, drops the least recently used entry that
     * is neither kept nor being downloaded (queued or downloading, whose path the finished
     * download still needs), deletes its file if it has one, and tells the event listener about
     * that file. Stops when no entry can be dropped, so kept entries may take the map past its
     * capacity. The caller holds the lock.
     */
    private void makeRoom() {
        // ">=" leaves room for the one entry about to be added. Example: capacity 3 with 3 entries
        // drops one, and the put brings it back to 3.
        while (entries.size() >= capacity) {
            String droppedKey = null;
            CacheItem dropped = null;
            // Iteration starts at the eldest entry, the least recently used.
            Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                CacheItem item = entry.getValue();
                if (!item.cached && item.status != Status.QUEUED && item.status != Status.DOWNLOADING) {
                    droppedKey = entry.getKey();
                    dropped = item;
                    // Removed through the iterator; removing through the map would make the loop
                    // throw ConcurrentModificationException.
                    iterator.remove();
                    break;
                }
            }
            if (dropped == null) {
                return;
            }
            String path = dropped.path;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // The listener hears only of files that existed; entries without a file go
                // silently.
                if (file.exists()) {
                    // A failed delete of a file that is already gone still counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    CacheEventListener listener = eventListener;
                    if (listener != null) {
                        listener.onDeleted(droppedKey, path, deleted);
                    }
                }
            }
        }
    }

    private void notifyStatusChanged(String key, Status status) {
        // Read once from the volatile field so the check and the call see the same listener.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.status = item.status != null ? item.status : Status.NONE;
        copy.fileName = item.fileName != null ? item.fileName : "";
        copy.path = item.path != null ? item.path : "";
        copy.progress = item.progress;
        return copy;
    }
}

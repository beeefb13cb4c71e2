package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with a cursor (currentIndex), the play order used while shuffled, and the
 * shuffle and repeat modes. The same object is shared by the screen, the playlist manager and the
 * audio service, so its fields are public.
 */
public class Playlist {

    public enum Type { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a Next or Previous asked for by the user; AUTOMATIC is the advance when a track
     * ends, the only one that ONE_TRACK repeats.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public Type type = Type.AUTOMATIC;
    /**
     * The assets folder that ASSET track names are relative to.
     */
    public String folder = "";
    public String description = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public ArrayList<AudioItem> items;
    /**
     * Item indexes in the order they play while shuffled.
     */
    public ArrayList<Integer> playOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * setCurrentIndex and the constructor keep this at -1 or a valid item index.
     */
    public int currentIndex = -1;
    /**
     * Playback position in the current track, in milliseconds.
     */
    public int position;
    public String ownerClassName;

    private Playlist() {
    }

    /**
     * Builds the playlist that the file read. version is the layout of the file's fields; only
     * version 0 exists.
     */
    public Playlist(PlaylistFile file, Context context, byte version) {
        JSONObject json = file.data;
        // A missing id stays null rather than empty, so isSamePlaylist never matches this
        // playlist.
        id = json.optString("id", null);
        title = json.optString("title", "");
        folder = json.optString("folder", "");
        description = json.optString("description", "");
        // A mode name that matches no constant makes valueOf throw IllegalArgumentException, which
        // escapes the constructor.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        timestamp = file.timestamp;
        currentIndex = json.optInt("currentIndex", -1);
        position = json.optInt("position", 0);
        ownerClassName = json.optString("ownerClassName", null);
        JSONArray list = json.optJSONArray("items");
        // Without an items array, items stays null and the playlist has size 0.
        if (list != null) {
            items = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); ++i) {
                JSONObject entry = list.optJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = entry.optString("uri", "");
                builder.title = entry.optString("title", "");
                builder.description = entry.optString("description", "");
                builder.album = entry.optString("album", "");
                builder.artist = entry.optString("artist", "");
                builder.year = entry.optString("year", "");
                builder.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.ASSET.name()));
                items.add(builder.build());
            }
        }
        JSONArray order = json.optJSONArray("playOrder");
        // A saved order is kept only when it covers every item. Otherwise playOrder stays null and
        // is rebuilt on first shuffled use.
        if (order != null && order.length() == size()) {
            playOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); ++i) {
                playOrder.add(order.optInt(i));
            }
        }
        // This is checked after the items are loaded, since validity depends on the item count.
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
        }
    }

    /**
     * The manager's path is taken when the playlist can be saved, that is when the app's files
     * folder exists; otherwise the screen builds the playlist itself each time.
     */
    public static boolean isExpandable(Context context) {
        return context.getFilesDir() != null && context.getFilesDir().isDirectory();
    }

    /**
     * Called before a field-by-field comparison of two playlists. Playlists hold no cached
     * comparison state, so there is nothing to reset.
     */
    public static void beginCompare() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of a track is its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the cursor to -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when the cursor is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same when their ids match, whatever their contents.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order; the current track goes first, so shuffling does not skip it.
     */
    public void shuffle() {
        int count = size();
        playOrder = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            // remove(Object) takes out the value currentIndex. remove(int) would drop whatever
            // sits at that position instead.
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor to the next track and returns true, or returns false and leaves it where
     * it is when there is none. ONE_TRACK keeps the track on an automatic advance; ALL_TRACKS wraps
     * past the last track to the first; OFF stops at the last.
     */
    public boolean next(AdvanceType advanceType) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // A MANUAL Next under ONE_TRACK still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: 3 items in sequence with the cursor at 2 gives step 3, past the end, so OFF
        // returns false and ALL_TRACKS goes to 0. With no current track, the first in play order
        // is taken.
        int step = isValidIndex(currentIndex) ? orderPosition(currentIndex) + 1 : 0;
        if (step >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Moves the cursor to the previous track; ALL_TRACKS wraps from the first track to the last,
     * otherwise the first track stays.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Example: shuffled order [2,0,1] with the cursor at 2 gives step -1, so ALL_TRACKS moves
        // to index 1 and the other modes return false. ONE_TRACK has no effect here.
        int step = isValidIndex(currentIndex) ? orderPosition(currentIndex) - 1 : 0;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = count - 1;
        }
        currentIndex = indexAt(step);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one of the wrong length after items change, is rebuilt here, so
        // merely reading the order can reshuffle it.
        if (playOrder == null || playOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition(int index) {
        // indexOf compares Integer values and gives the item's position in the shuffled order.
        return isShuffled() ? playOrder.indexOf(index) : index;
    }

    private int indexAt(int step) {
        return isShuffled() ? playOrder.get(step) : step;
    }

    /**
     * Builds a playlist from the track arrays, either on the screen itself or in the playlist
     * manager. cancel() may be called from another thread while the tracks are added.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, IN_PROGRESS, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String id;
        public String title;
        public Type type = Type.AUTOMATIC;
        public String description = "";
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public int currentIndex = -1;
        public int position;

        /**
         * The title is the screen's title when the context is one.
         */
        public PlaylistExpander(Context context) {
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry; the arrays are used only when all four have the same length.
         * A type that names no AudioItem.Type makes valueOf throw.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.IN_PROGRESS;
            // Arrays of unequal length, or any null array, add no tracks. items keeps its earlier
            // value and the state still ends EXPANDED.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // A cancel mid-loop leaves items half filled, but build then returns null, so
                    // nothing reads them.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // EXPANDED does not overwrite a cancel made while the tracks were added.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Returns null once cancelled. The assets folder is the part of the id before its first
         * slash ("Audio455056/playlist_3" has its tracks in assets/Audio455056).
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.type = type;
            playlist.description = description;
            // indexOf > 0 means an id that starts with '/' or has none gets an empty folder.
            playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = items;
            playlist.position = position;
            // A build without a prior addTracks has timestamp 0 and takes the current time.
            playlist.timestamp = timestamp != 0L ? timestamp : System.currentTimeMillis();
            // This is set after items so the index is checked against these tracks. An index past
            // them becomes -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. read throws FileNotFoundException
     * when there is no such file; content that is not a playlist leaves the state FAILED.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /**
         * When the playlist was built, so its age can be judged.
         */
        public long timestamp;
        JSONObject data;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                data = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null id or ownerClassName
                // is left out of the file and read back as null.
                data.put("id", playlist.id);
                data.put("title", playlist.title);
                data.put("folder", playlist.folder);
                data.put("description", playlist.description);
                data.put("shuffleMode", playlist.shuffleMode.name());
                data.put("repeatMode", playlist.repeatMode.name());
                // The timestamp is written inside the JSON as well, since read takes it from
                // there.
                data.put("timestamp", playlist.timestamp);
                data.put("currentIndex", playlist.currentIndex);
                data.put("position", playlist.position);
                data.put("ownerClassName", playlist.ownerClassName);
                JSONArray list = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    list.put(entry);
                }
                data.put("items", list);
                if (playlist.playOrder != null) {
                    data.put("playOrder", new JSONArray(playlist.playOrder));
                }
            } catch (JSONException e) {
                // The state is FAILED, but data keeps the fields put before the error.
                state = FileState.FAILED;
            }
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.IN_PROGRESS;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file, and the state is then
            // left at IN_PROGRESS.
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel mid-read returns with data unchanged, and the try block still
                    // closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without timestamp fails here and the state becomes FAILED, though data
                // already holds the parsed object.
                timestamp = data.getLong("timestamp");
                // DONE does not overwrite a cancel that came while parsing.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (data == null) {
                throw new IOException("No playlist to write");
            }
            state = FileState.IN_PROGRESS;
            // MODE_PRIVATE replaces any earlier file of that name. If writing throws, the state
            // stays IN_PROGRESS.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = FileState.DONE;
        }
    }
}

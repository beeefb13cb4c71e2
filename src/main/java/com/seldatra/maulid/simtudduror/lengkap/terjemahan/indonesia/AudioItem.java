package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is the asset file name for ASSET tracks, a path or file uri
 * for LOCAL_FILE tracks and an http(s) url for REMOTE_FILE and LIVE_STREAM tracks. Items are
 * immutable and are made with the Builder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from the Builder defaults: empty strings and type ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        // A null type becomes ASSET, so writeToParcel never calls name() on null.
        type = builder.type != null ? builder.type : Type.ASSET;
    }

    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        public String album = "";
        public String artist = "";
        public String year = "";
        public Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * The shared item with no uri, used where no track can be current.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and live streams are fetched over the network.
     */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /**
     * Only a network uri means something to the person it is shared with.
     */
    public boolean isShareable() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    /**
     * Two items are the same track when both exist and their uris match once normalized.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        // The match ignores case for the whole uri, host and path alike.
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the uri, decodes its escapes and drops a trailing slash, so "http://a/b%20c/" and
     * "http://a/b c" compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = Uri.decode(uri.trim());
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // This compares every field exactly, while isSameItem looks only at the normalized uri.
        // Two items for the same track can be unequal here.
        return type == other.type
                && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // The hash uses only uri. This agrees with equals, because equal items always have equal
        // uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            // valueOf throws on a name that is not a Type, so the writer and the reader must share
            // the enum.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

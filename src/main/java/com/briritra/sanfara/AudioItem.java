/*
 * A Parcelable value for one playlist entry: fields are public and mutable, identity for playback
 * rests on uri, title and type, and artist, album and year default to empty strings and travel
 * only through the parcel.
 */
package com.briritra.sanfara;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it lives, what kind it is and its text. */
public class AudioItem implements Parcelable {

    /** The kinds of track, as spelled in the screens' track-type arrays. */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        /** Reads a track-type word; an unknown or missing word is a local file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Comparison ignores case and surrounding spaces; null is treated as empty, which
                // matches no name and so gives FILE. Example: " Stream " gives STREAM.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every call to empty() returns this same instance, with empty text and type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that is not a live stream may be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean hasShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameItem(AudioItem other) {
        // description, artist, album and year are ignored, so an item with refreshed text still
        // counts as the same track; two nulls count as the same in areSame.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The write order must match createFromParcel; type goes as its enum name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type given here is replaced from the parcel below; Java evaluates the arguments
            // left to right, so the reads match uri, title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf, unlike fromName, throws on an unknown name.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Describes one playable track and carries it between components as a Parcelable. StreamType
 * drives the source checks: isLocal covers ASSET and LOCAL, isRemote covers REMOTE and
 * LIVE_STREAM, and only REMOTE is downloadable. FEED matches none of them.
 */
package com.mivorio.dev451595.app411771;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. A row's entry in a screen's <code>_track_types</code> array is one of
     * these names; FEED rows are expanded into their items by Playlist.Builder.
     */
    public enum StreamType {
        ASSET, LOCAL, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A shared sentinel that isSameAs compares by identity, so it matches nothing, not even
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", StreamType.REMOTE);

    /** An asset path (relative to the playlist's audio folder), a file path or a URL. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Length in seconds, 0 if unknown. */
    public int duration;
    public StreamType streamType;

    public AudioItem(String url, String title, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.streamType = streamType;
    }

    /** The item that equals no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isLocal() {
        return streamType == StreamType.ASSET || streamType == StreamType.LOCAL;
    }

    /** A file on a server, which can be downloaded (a live stream can't). */
    public boolean isDownloadable() {
        return streamType == StreamType.REMOTE;
    }

    /** Played from a server: a file or a live stream. */
    public boolean isRemote() {
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE_STREAM;
    }

    /** Same source, title and kind. */
    public boolean isSameAs(AudioItem other) {
        // Example: two LOCAL items with url "a.mp3" and title "A" are the same even when their
        // artist or duration differ.
        return other != null && other != EMPTY && this != EMPTY
                && equal(url, other.url) && equal(title, other.title) && streamType == other.streamType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false: a null a here, and a null b inside isSameAs.
        return a != null && a.isSameAs(b);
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
        // The write order must match the read order in createFromParcel exactly, so a new field
        // goes at the same place in both.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(duration);
        // streamType must be non-null here. It travels as its name and comes back through valueOf.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // streamType starts as null and is filled in last, because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            // valueOf throws IllegalArgumentException for a name that is not in StreamType.
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

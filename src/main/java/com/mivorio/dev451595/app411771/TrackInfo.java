/*
 * Holds the four tags read for one file; each field is set once by the constructor, and any of
 * them may be null.
 */
package com.mivorio.dev451595.app411771;

/**
 * A file's tags as the track-info tasks read them; each may be null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

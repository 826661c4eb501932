/*
 * Callback for track-info tasks, which report either an error or optional file tags followed by
 * the status object. The tag method has an empty default, so listeners for streams can ignore it.
 */
package com.mivorio.dev451595.app411771;

/**
 * The outcome of a track-info task. It is called on the main thread.
 */
public interface MetadataListener {

    /** A live stream's status, or ShoutcastInfo.empty() for a file. */
    void infoAvailable(ShoutcastInfo info);

    void infoError();

    /** A file's tags (each may be null), before infoAvailable. */
    default void onTrackInfoLoaded(String title, String album, String artist, String year) {
    }
}

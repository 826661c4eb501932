/*
 * Subclasses fetch in doInBackground, where they may fill info and call readTags, and return
 * whether anything was found. onPostExecute then reports on the main thread: false gives
 * infoError, and true gives the tags first, if they were read, then infoAvailable with info.
 * listenerFor adapts that sequence to a TrackInfoCallback.
 */
package com.mivorio.dev451595.app411771;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: fetches in the background and reports to its listener on the
 * main thread, unless cancelled.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    protected final MetadataListener listener;
    /**
     * Starts as the empty status, so a task that reads only file tags still reports a non-null
     * value.
     */
    protected ShoutcastInfo info = ShoutcastInfo.empty();
    private String[] tags;

    protected InfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Reads the tags of the retriever's source; a source without tags gives none. */
    protected void readTags(MediaMetadataRetriever retriever) {
        // The order title, album, artist, year matches onTrackInfoLoaded's parameters. Missing
        // keys give null entries.
        tags = new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (listener == null) {
            return;
        }
        if (!found) {
            listener.infoError();
            return;
        }
        // Null when readTags was never called, in which case onTrackInfoLoaded is skipped.
        if (tags != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
        listener.infoAvailable(info);
    }

    /** A listener that hands a file's tags, or null when there are none, to the callback. */
    static MetadataListener listenerFor(final TrackInfoCallback callback) {
        return new MetadataListener() {
            private TrackInfo trackInfo;

            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                // TrackInfo takes artist before album, so the two are swapped here from the
                // listener's order.
                trackInfo = new TrackInfo(title, artist, album, year);
            }

            @Override
            public void infoAvailable(ShoutcastInfo info) {
                // trackInfo is still null if no tags were loaded before this call.
                callback.onTrackInfo(trackInfo);
            }

            @Override
            public void infoError() {
                callback.onTrackInfo(null);
            }
        };
    }
}

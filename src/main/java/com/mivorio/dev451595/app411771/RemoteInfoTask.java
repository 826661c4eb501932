/*
 * Reads a remote track's tags with MediaMetadataRetriever on InfoTask's background thread. A
 * TrackInfoCallback can be given in place of a MetadataListener, and listenerFor adapts it.
 */
package com.mivorio.dev451595.app411771;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track on a server.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(MetadataListener listener) {
        super(listener);
    }

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(listenerFor(callback));
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and the empty header map sends the request without extra
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            // unreadable: the track is shown without tags
        } finally {
            try {
                // The retriever is released whether or not reading worked.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
        // Returns true even when setDataSource or readTags threw.
        return true;
    }
}

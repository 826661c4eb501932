/*
 * Reads the tags of a track packed in the app's assets. It runs on InfoTask's background thread
 * and reads only the asset's slice of the descriptor.
 */
package com.mivorio.dev451595.app411771;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the app ships as an asset.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        super(listenerFor(callback));
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the shared
            // package descriptor.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            // unreadable: the track is shown without tags
        } finally {
            try {
                retriever.release();
                fds[0].close();
            } catch (Exception e) {
                // already closed
            }
        }
        // Always true, even when the read failed and no tags were read.
        return true;
    }
}

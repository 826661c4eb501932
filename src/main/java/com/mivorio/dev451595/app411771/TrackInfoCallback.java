/*
 * Has one method, and implementations must treat a null argument as the no-tags case.
 */
package com.mivorio.dev451595.app411771;

/**
 * Receives a file's tags from AssetInfoTask or RemoteInfoTask, or null when they can't be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}

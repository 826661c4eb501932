package com.mivorio.dev451595.app411771;

/**
 * One entry of the audio cache index: where the file of a URL is kept, whether it is complete
 * (ready), its status and the saved play position in ms (progress).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String filename = "";
    public boolean ready;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.ready = ready;
        item.status = status;
        item.progress = progress;
        return item;
    }
}

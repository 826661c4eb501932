package com.mivorio.dev451595.app411771;

/**
 * TEMPORARY SHAPE so that AudioCacheService and Audio247345 compile on the playback-core branch;
 * the audio-cache branch writes the real class, which replaces this file at the merge.
 */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String filename;
    public boolean ready;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

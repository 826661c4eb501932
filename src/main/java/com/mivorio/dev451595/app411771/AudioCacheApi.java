package com.mivorio.dev451595.app411771;

/**
 * TEMPORARY SHAPE so that AudioCacheService and Audio247345 compile on the playback-core branch;
 * the audio-cache branch writes the real class, which replaces this file at the merge.
 */
public interface AudioCacheApi {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    int getCacheIndex(String key);

    CacheItem.CacheStatus getStatus(String key);
}

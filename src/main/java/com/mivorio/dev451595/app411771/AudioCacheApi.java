/*
 * Declares the read side of the audio cache: a URL's status and saved play position, plus a
 * listener for status changes.
 */
package com.mivorio.dev451595.app411771;

/**
 * What the screens and adapters ask of the audio cache (AudioCacheService implements it).
 */
public interface AudioCacheApi {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /** The saved play position of the URL in ms; -1 when there is none. */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}

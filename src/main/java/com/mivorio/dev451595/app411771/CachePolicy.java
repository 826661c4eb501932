package com.mivorio.dev451595.app411771;

/**
 * TEMPORARY SHAPE so that AudioCacheService and Audio247345 compile on the playback-core branch;
 * the audio-cache branch writes the real class, which replaces this file at the merge.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isCacheAvailable() {
        return false;
    }

    public static boolean keepOffline() {
        return false;
    }

    public static boolean autoDownload() {
        return false;
    }
}

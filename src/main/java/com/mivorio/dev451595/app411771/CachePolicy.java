package com.mivorio.dev451595.app411771;

/**
 * When the audio cache may keep files.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** True while external storage is mounted and the cache folder can be had. */
    public static boolean isCacheAvailable() {
        return StorageUtils.isExternalStorageAvailable() && StorageUtils.getAudioCacheDirectory() != null;
    }
}

/*
 * Static checks that allow the audio cache only while external storage is mounted and the cache
 * folder can be obtained. Resuming queued downloads uses exactly the same test.
 */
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

    /** True when downloads left queued (by an earlier run) are to be started again. */
    public static boolean shouldResumeQueuedDownloads() {
        return isCacheAvailable();
    }
}

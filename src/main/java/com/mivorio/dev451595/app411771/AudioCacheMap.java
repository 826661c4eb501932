package com.mivorio.dev451595.app411771;

import java.util.HashMap;
import java.util.Map;

/**
 * TEMPORARY SHAPE so that AudioCacheService and Audio247345 compile on the playback-core branch;
 * the audio-cache branch writes the real class, which replaces this file at the merge.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);
    public DeleteListener deleteListener;
    public AudioCacheApi.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).ready;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public int getIndex(String key) {
        return getItem(key).progress;
    }

    public String getFilePath(String key) {
        return getItem(key).filename;
    }

    public String getDirectory() {
        return "";
    }

    public String createPath(String key) {
        return key;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
    }

    public void setReady(String key, boolean ready) {
        entry(key).ready = ready;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        entry(key).progress = progress;
        entry(key).status = status;
    }

    public void setPath(String key, String path) {
        entry(key).filename = path;
    }

    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }
}

/*
 * Keeps one cache index in insertion order, keyed by URL, and moves it to and from a tab-separated
 * text file. Entry access goes through this object's lock. setStatus calls its listener after
 * releasing the lock. merge never holds both maps' locks at once, which rules out deadlock when
 * two maps merge into each other.
 */
package com.mivorio.dev451595.app411771;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index of one index file: URL → CacheItem. Stored as UTF-8 text, one entry a
 * line: url, path, ready, status, progress, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheApi.CacheStatusListener statusListener;
    /**
     * LinkedHashMap keeps first-insertion order, so write() lists entries in the order they were
     * first added, and a read followed by a write keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** True when the URL's file has been downloaded completely. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.ready;
    }

    /** A copy of the entry; an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A URL that was never seen reports NONE rather than null.
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    /** The saved play position in ms; -1 when the URL has no entry. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.progress;
    }

    /** The file path of a URL's entry; a stored path is returned as it is; otherwise "". */
    public synchronized String getFilePath(String keyOrPath) {
        CacheItem item = items.get(keyOrPath);
        if (item != null) {
            return item.filename;
        }
        return keyOrPath != null && keyOrPath.startsWith(File.separator) ? keyOrPath : "";
    }

    public String getDirectory() {
        File dir = StorageUtils.getAudioCacheDirectory();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /** A path in getDirectory() named after the URL's last segment, not used by a file or entry. */
    public synchronized String createPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in a slash leaves an empty last segment.
        if (name.length() == 0) {
            name = "audio";
        }
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Tries 1_name, 2_name and so on until neither a file on disk nor another entry uses the
        // path. The entry check also catches paths given to entries whose file doesn't exist.
        for (int n = 1; new File(path).exists() || isPathUsed(path); n++) {
            path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the entry on first touch, so any setter given an unknown URL adds it. Every caller
     * holds the lock or owns an unshared map.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Tells statusListener when the status changes. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Because the comparison happens under the lock, two racing calls with the same status
            // report the change only once.
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local so that a concurrent reset to null between the check and the call
        // can't throw.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setReady(String key, boolean ready) {
        entry(key).ready = ready;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).filename = path;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * The two steps take the lock separately, so another thread can run between them.
     */
    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Copies the other map's entries into this one; the other's win. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Takes a snapshot under the other map's lock and copies under this one, so neither
            // lock is held while waiting for the other.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                // A key that already exists keeps its place in the order; a new key goes at the
                // end.
                items.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    /** Throws FileNotFoundException when the file is missing. */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line with an empty path, such as
                // "u\t\tfalse\tNONE\t-1", still has 5 fields.
                String[] fields = line.split("\t", -1);
                // Any malformed line fails the whole read, and no partial map is returned.
                if (fields.length != 5) {
                    throw new IOException("Bad cache index line: " + line);
                }
                CacheItem item = map.entry(fields[0]);
                item.filename = fields[1];
                // parseBoolean never throws; anything other than "true", in any case, reads as
                // false.
                item.ready = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache index line: " + line, e);
                }
            }
        }
        return map;
    }

    /** Writes a temporary file first and renames it, so a reader never sees half a file. */
    public synchronized void write(File file) throws IOException {
        // The temp file sits beside the target, so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Keys and paths must contain no tab or newline, or read() will reject the line.
                writer.write(e.getKey() + "\t" + item.filename + "\t" + item.ready + "\t" + item.status.name()
                        + "\t" + item.progress + "\n");
            }
        }
        if (!temp.renameTo(file)) {
            // On failure the temp file is removed, so no stale .tmp is left behind.
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }
}

/*
 * Keeps an in-memory map of cached audio entries for one named cache file at a time and
 * coordinates separate loader, saver, updater and downloader services through local broadcasts.
 * Callers select a cache file, queue downloads or delete entries. The service starts the worker
 * services with intents and reacts to their result broadcasts in four inner receivers, which are
 * registered in onCreate and removed in onDestroy. Downloads run while the service is in the
 * foreground, and a counter plus a set of pending keys decide when it leaves that state and saves.
 * Changes are timestamped so that a save happens only when something changed since the last save,
 * and a static map shares cache maps by file name.
 */
package com.mivorio.dev451595.app411771;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating entry queries and updates to cacheMap. That map is null
 * after onDestroy, so each delegate checks it first and falls back to a default value.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by all instances and keyed by cache file name. putCacheMap creates it lazily, so it
     * stays null until the first map is registered. A ConcurrentHashMap rejects null keys and
     * values, which is why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file that cacheMap belongs to, and empty until switchTo sets it. Download and
     * cancel intents carry this name so that later broadcasts can be matched back to the file that
     * was selected when they started.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. The saver receiver loads it and clears it on
     * SAVED, CANCELLED or ERROR, and loadFile and the LOADED branch also clear it when the names
     * match.
     */
    private String pendingFilename = "";
    /**
     * lastChangeTime is stamped on each status change, each completed merge and each plain load,
     * and hasChangedSinceSave compares it with lastSaveTime. Example: a change at 1000 ms after a
     * save at 900 ms gives true, and a SAVED handled at 1200 ms makes it false until the next
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Handles AudioCacheLoader results. There are two kinds of load: a plain load of the selected
     * file, and a merge-and-delete load started by loadIfNotFound and marked by the
     * MERGE_AND_DELETE extra. The entries of a merge-and-delete load are folded into the active
     * map, and its file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // A merge only happens when a map for filename is registered in cacheMaps
                        // and filename is not the selected file. Otherwise nothing changes and no
                        // broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = cacheStatusListener;
                                    // The loaded map absorbs the active map's entries and then
                                    // replaces it. The merged result is registered under the
                                    // current file name, not under the loaded one.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // The loaded file sits in the app's private files directory.
                                // Deleting it in the background, marking it not found and dropping
                                // its map from cacheMaps together keep loadIfNotFound from loading
                                // it again.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // the merged file is removed silently
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // Only a completed merge counts as a change, so the next saveIfChanged
                        // writes the merged map under the current name.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchTo(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets loadFile start a new load of the same name
                        // later, because loadFile skips a name equal to loadingFilename.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                // Cancellations and errors are reported only for the load this service started, as
                // tracked by loadingFilename. Merge-and-delete loads never set that field.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                // A missing merge source is remembered in preferences so loadIfNotFound skips it
                // next time. A missing selected file produces the generic error broadcast instead.
                if (intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastFileError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastFileError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save tracked by savingFilename. Every outcome ends
     * that save and clears savingFilename, so startSaver may save the same name again. It then
     * starts the deferred load held in pendingFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error, hasChangedSinceSave stays true and the next saveIfChanged saves
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile clears pendingFilename itself when the names match. The clear
                        // on the next line also covers the case where loadFile skipped the name
                        // because it equals loadingFilename.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastFileError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Called by a map when it removes a cached file. It turns the outcome into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path. Field initializers run
     * in order, so this must be assigned before cacheMap is constructed with it below.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-visible active map. It is created during field initialization with the delete
     * listener, but its status listener is first attached in onCreate because cacheStatusListener
     * is declared after it. onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Each status change of an entry in a map that carries this listener stamps lastChangeTime, is
     * rebroadcast as STATUS_CHANGE and is forwarded to listener when that field is non-null.
     */
    private AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheApi.CacheStatusListener listener;
    /**
     * savingFilename and loadingFilename hold the file whose save or load is in flight, or empty.
     * They are reset to empty when their receivers are registered or removed, and they stop a
     * second job from starting for the same name.
     */
    private String savingFilename;
    private String loadingFilename;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by downloadFile that have not ended. The service stays in the
     * foreground while the count is above zero, and every receiver path clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress, or null when there are none. Each path that ends a download
     * removes the key and drops the set once it is empty, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * the current one (see updateViaUpdater). SAVED fires the autoplay PendingIntent and
     * rebroadcasts DOWNLOADED for any key. The pending bookkeeping runs only for keys still in
     * pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Ending a pending download counts down. At zero the service saves the map
                        // if it changed and leaves the foreground, removing the notification.
                        // Example: two started downloads give 2; the first SAVED leaves 1 and
                        // stays in the foreground, and the second reaches 0 and stops.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results from the updater only end the pending bookkeeping. No
                // broadcast is sent for them.
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file name the download was
     * started for. A download counts as current when that name equals currentFilename; otherwise
     * it is still processed for keys the active map already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.AUDIO_CACHE_FILENAME");
            // A current download is treated as owned by this service even when its key is no
            // longer in pendingUrls, so the counter is also lowered for it.
            boolean current = false;
            if (filename != null && filename.equals(currentFilename)) {
                current = true;
            }

            if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.TO_PATH");
                        // addPendingUrl adds to a set, so a key already added by downloadFile is
                        // not duplicated.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUrl(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.TO_PATH");
                        // The ready flag and the DOWNLOADED status are set on the active map even
                        // for a download started for another file, provided the map has the key.
                        cacheMap.setReady(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is computed before the key is removed from pendingUrls,
                        // because isPending would return false afterwards.
                        boolean wasPending = (current || isPending(key));
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to the updater so that
                    // file's map records it. This happens whether or not the active map also has
                    // the key.
                    if (!current) {
                        String path = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.TO_PATH");
                        updateViaUpdater(filename, key, path, intent);
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        // Byte counts are cast to int for the progress bar and default to 0 when
                        // the extras are missing. Example: 524288 of 1048576 bytes shows a
                        // half-full bar.
                        long progress = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.TO_PATH");
                        String name = "";
                        // The notification text is the last path segment, split at '/' or, if
                        // there is none, at a backslash. Example: /data/cache/a1.mp3 gives a1.mp3,
                        // and a path with neither separator is shown whole.
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                name = path.substring(pos + 1);
                            } else {
                                name = path;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) bytesTotal, (int) progress, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads that are counted in activeDownloads are counted down.
                        // Current ones are included because they were started under this file
                        // name.
                        if (current || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasEntry(key)) {
                        // The entry is marked ERROR before the message broadcast is sent.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // A downloader message is sent in ERROR_MESSAGE; without one, the
                            // generic error with an empty FILE is sent.
                            broadcastErrorMessage(key, error);
                        } else {
                            broadcastFileError();
                        }
                        if (current || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves directly when a live service is passed. Otherwise it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves the current file only if it changed.
     * A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Hands a download that belongs to another cache file over to the updater.
     */
    private void updateViaUpdater(String filename, String key, String path, Intent downloadIntent) {
        // Needs all three values; if any is null or empty, the updater is not started.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first, then file name, key and path are put on
            // top, so they replace any extras with the same names.
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev451595.app411771.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.mivorio.dev451595.app411771.extra.KEY", key);
            intent.putExtra("com.mivorio.dev451595.app411771.extra.PATH", path);
            // startForegroundService is used, so on Android O and later the started service must
            // call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioBinder that wraps this service.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    // true calls onRebind
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters here: broadcastManager is set before any receiver is registered, and the
        // channel exists before any notification on it is built.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        StorageUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. On older releases NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing map or the shared empty map. The status listener is then
        // attached so that changes stamp lastChangeTime.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Receivers are registered with LocalBroadcastManager only, so they receive only
        // broadcasts sent within this app's process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists every category the intent
            // carries, and the worker broadcasts are expected to carry CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras. START_NOT_STICKY means the system does not recreate
        // the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveFile and loadFile ignore the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED, which saveCache sends, skips the save when nothing changed since
            // the last SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
            // The caller's overwrite flag only controls whether downloadFile checks for an
            // existing cached copy.
            boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwriteExisting, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev451595.app411771.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's SAVED result reaches no
        // receiver here. savingFilename is cleared first, so startSaver does not skip the final
        // save for a name still marked as saving.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs before cacheMap is cleared. startSaver registers the map in cacheMaps,
        // which keeps it reachable after this instance drops its reference.
        saveIfChanged();

        // The listeners are detached so that the map, which may stay in cacheMaps, no longer calls
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the active map under currentFilename. startSaver ignores an empty name, so nothing is
     * saved before a file is selected.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sends ERROR with an empty FILE and no message, so receivers cannot tell which entry failed.
     */
    final void broadcastFileError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both timestamps start at 0, so a new service reports no change until something stamps
     * lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set is created on first use, and the receivers drop it again once it is empty.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }

    /**
     * Built once and reused. Each use changes only the content text and progress, so a single
     * notification is updated rather than new ones posted, and setOnlyAlertOnce keeps the updates
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Stores a flag in private preferences under notfound_ plus the name, and apply writes it in
     * the background. Example: a1 is stored as notfound_a1 = true, which loadIfNotFound reads.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers a map, or unregisters it when the map is null. Null or empty names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Always saves the active map, whatever name is given. select relies on this to save the map
     * under the old name before switching away.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map in cacheMaps before starting the saver, and the intent carries only the
     * file name. A second save of the name already being saved is skipped until the saver receiver
     * clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless the same name is already loading. The result comes back through
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * filename must not be null. Starts a merge-and-delete load unless the file is marked not
     * found or is the current one. loadingFilename is left untouched, so this load can run
     * alongside a plain load.
     */
    public final void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFoundListed = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    notFoundListed = prefs.getBoolean(key, false);
                }
            }
            boolean isCurrent = filename.equals(currentFilename);
            if (!notFoundListed && !isCurrent) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Broadcast helpers send through the local manager with CATEGORY_DEFAULT, so filters that list
     * that category match them.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the key as FROM_URI and the path as TO_PATH, the same extra
     * names the downloader uses.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error messages carry the key in FILE, like STATUS_CHANGE does.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev451595.app411771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, for example DOWNLOADING, which
        // CacheStatus.valueOf turns back into the constant.
        intent.putExtra("com.mivorio.dev451595.app411771.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev451595.app411771.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a download
     * was started. Returns false for an empty key, when there is no active map, or when
     * CachePolicy reports no cache. A pending key is never started twice.
     */
    public final boolean downloadFile(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (!isPending(key)) {
            if (cacheMap != null && key != null && key.length() > 0) {
                // A cached entry whose file is gone falls through to a new download, and
                // overwriteExisting skips this check entirely.
                if (!overwriteExisting && cacheMap.isCached(key)) {
                    String path = cacheMap.getFilePath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev451595.app411771.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                if (!result && CachePolicy.isCacheAvailable()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    // The cache directory is created and a new path is stored on the entry before
                    // the downloader starts, so TO_PATH is read back from the map.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String filePath = cacheMap.createPath(key);
                    cacheMap.setPath(key, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.TO_PATH", cacheMap.getFilePath(key));
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download so the receiver can later
                    // tell whether the result still belongs to the selected file.
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false, whatever the caller passed.
                    // overwriteExisting only affects the cache check above.
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev451595.app411771.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Counted before startForeground for every download started here. Each
                    // receiver lowers it when a pending download ends and leaves the foreground
                    // state at zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Local broadcasts are dispatched on the main thread after this method
                    // returns, so the key is already pending when the downloader's results are
                    // handled.
                    addPendingUrl(key);
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * These setters do nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setReadyFlag(String key, boolean ready) {
        if (cacheMap != null) {
            cacheMap.setReady(key, ready);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * filename must not be null. Selecting the current file does nothing. With no current file, the new
     * map is merged with the current one. Otherwise the current map is registered and saved under
     * its old name before switching, without merging.
     */
    public final void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // The old map is registered under its own name so it can be found again if that
                // file is reselected, and switchTo with merge false keeps its entries out of the
                // new file.
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            // With a null cacheMap, select still switches, creating or reusing the map registered
            // for filename.
            switchTo(filename, false);
        }
    }

    public final boolean queueDownload(String key, boolean autoplay) {
        return downloadFile(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is cached, even if the background delete later fails; that outcome
     * arrives as DELETED or an error broadcast. The entry stays in the map with status READY and
     * ready false.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0 && CachePolicy.isCacheAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setReady(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setReady(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            } else {
                // A key that is not cached yields an error whose message names the key in place of
                // a path, and the method returns false.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, key));
            }
        }
        return  result;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final int getProgress(String key) {
        // -1 is returned when no map is active.
        int result = -1;
        if (cacheMap != null) {
            result = cacheMap.getProgress(key);
        }
        return result;
    }

    public final String getCachePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        // NONE is returned when no map is active.
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (cacheMap != null) {
            result = cacheMap.getStatus(key);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when no map is active.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * With no registered map, a new empty map becomes active at once and the file is loaded in the
     * background. When LOADED arrives for the still-current name, switchTo runs again with merge
     * true and merges the map active then into whatever map is registered under that name. With a
     * registered map, the listeners are moved onto it so it reports to this service.
     */
    private void switchTo(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;
            if (mergeCurrent) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Only queued or downloading entries are cancelled. The result comes back as a downloader
     * CANCELLED broadcast, which updates the status and the counters, and the intent carries the
     * current file name just as download intents do.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev451595.app411771.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", key);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev451595.app411771.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
}

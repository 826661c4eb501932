/*
 * Records a finished download in a cache index from a foreground IntentService, then reports by
 * local broadcast. On success it passes the caller's autoplay extras through to the receiver. It
 * shares the saving notification with AudioCacheSaver.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED {AUDIO_CACHE_FILENAME, KEY, PATH}: marks KEY as downloaded to PATH in that index
 * file (the registered map, else the file), writes the file and broadcasts (local) SAVED {KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT} or ERROR {KEY}. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(FileDownloader.EXTRA + "KEY");
        String path = intent.getStringExtra(FileDownloader.EXTRA + "PATH");
        String event = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // The registered map is preferred, so the change also reaches anyone reading it in
            // memory. Only without one is the file read, and a missing file starts an empty index.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setStatus comes last, so a status listener sees the path and the ready flag already
            // set.
            map.setPath(key, path);
            map.setReady(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // If the file is malformed or the write fails, this becomes an IOException and the
            // event becomes ERROR. Changes already made to a registered map stay in memory.
            map.write(file);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev451595.app411771.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "KEY", key);
        // PATH and the autoplay extras go out only on SAVED; ERROR carries just KEY.
        if ("SAVED".equals(event)) {
            result.putExtra(FileDownloader.EXTRA + "PATH", path);
            result.putExtra(FileDownloader.EXTRA + "AUTOPLAY", intent.getBooleanExtra(FileDownloader.EXTRA + "AUTOPLAY", false));
            // The cast selects the putExtra(String, Parcelable) overload for the generic result of
            // getParcelableExtra.
            result.putExtra(FileDownloader.EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(FileDownloader.EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // true removes the notification as well as the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}

/*
 * Saves a cache index that is registered in memory to disk, from a foreground IntentService, and
 * reports the outcome by local broadcast. onStartCommand promotes the service to the foreground
 * before the base class queues the intent, so the write runs with the notification shown.
 * onDestroy drops the notification once the queue is empty.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * and broadcasts (local) SAVED or ERROR {FILENAME}. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater (channel audio_cache). */
    static Notification savingNotification(android.content.Context context) {
        // No channel is created here. setOngoing keeps the notification from being swiped away
        // while it is shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a filename with no registered map reports ERROR without touching the
        // file.
        String event = "ERROR";
        if (map != null) {
            try {
                // The write goes through a temp file and a rename, so a failed save leaves the
                // previous file as it was.
                map.write(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.mivorio.dev451595.app411771.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // true removes the notification as well as the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}

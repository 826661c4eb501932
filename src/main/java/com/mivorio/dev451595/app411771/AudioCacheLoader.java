/*
 * Loads one cache index file on the IntentService worker thread and reports the outcome as a local
 * broadcast whose action name ends in the result.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files, registers the map with
 * AudioCacheService.putCacheMap and broadcasts (local) LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        String event;
        try {
            // getFileStreamPath resolves the bare name inside the app's private files directory. A
            // missing file raises FileNotFoundException, which is caught before the broader
            // IOException so it gets its own event.
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            // Registration happens only after a complete read, so a file with a bad line never
            // registers a partly filled map.
            AudioCacheService.putCacheMap(filename, map);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        // Receivers filter by the action name, for example the one ending in broadcast.LOADED,
        // because the outcome travels in the action rather than in an extra.
        Intent result = new Intent("com.mivorio.dev451595.app411771.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here. It is only passed back to the receiver and
        // defaults to false.
        result.putExtra(FileDownloader.EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(FileDownloader.EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

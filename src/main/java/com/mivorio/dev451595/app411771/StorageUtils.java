/*
 * Keeps the application context given to init and uses it to find the audio cache folder. The
 * storage check reads the mounted state and needs no context.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * External storage checks and the folder the audio cache keeps its downloads in (the app's own
 * folder on external storage, which needs no permission from API 19 on).
 */
public final class StorageUtils {

    private static Context appContext;

    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static void init(Context context) {
        // Only the application context is kept, so a screen passed in isn't held by this static
        // field.
        appContext = context.getApplicationContext();
    }

    /** Null until a context is known or while external storage is missing. */
    static File getAudioCacheDirectory() {
        return appContext == null ? null : appContext.getExternalFilesDir("audio_cache");
    }
}

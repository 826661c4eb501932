package com.mivorio.dev451595.app411771;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TEMPORARY SHAPE so that AudioCacheService and Audio247345 compile on the playback-core branch;
 * the audio-cache branch writes the real class, which replaces this file at the merge.
 */
public class FileDownloader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

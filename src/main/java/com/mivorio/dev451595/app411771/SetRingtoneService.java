/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item, its
 * asset folder and the sound type, and picks the matching shared folder. It then writes the
 * track's bytes there through copy, registers the file in the media store and sets it as the
 * default. From Android Q the media store creates the file first and the bytes go into its stream;
 * before Q the file is written directly and then inserted with its path. report ends every run, on
 * success or failure, with a local broadcast and a toast posted to the main thread.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared Ringtones,
 * Notifications or Alarms folder through the media store and makes it the default. Says how
 * it went with a toast and a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev451595.app411771.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone, and any value other than alarm or notification is
        // treated the same way by the choices below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The type's name is fetched before the try, so the error message can use it too.
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment: "a/b/song.mp3" gives "song.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Exactly one of the three IS_ flags is true, matching the chosen type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands out a stream to it
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row has to exist before a stream can be opened on its URI.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("not added to the media store");
                }
                // try-with-resources closes the stream even if copy throws, and the failure then
                // reaches the catch below.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(item, folder, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs only runs when the folder is missing; if it fails, the run ends with the
                // error report.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("no folder " + dir);
                }
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                }
                // Before Q, DATA carries the absolute path, and the content URI used for the
                // insert is chosen from that same path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("not added to the media store");
                }
            }
            // uri is never null here, because both branches throw on a null insert.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /** Copies the track's bytes: an asset, a file on the device or a file on a server. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        // When a folder is given, asset paths are relative to it: folder "tones" and url
        // "bell.mp3" open "tones/bell.mp3". A null or empty folder uses the url alone.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isLocal()) {
            in = new FileInputStream(item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // The input is closed here; out belongs to the caller, which closes it.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream, writing each chunk of up to
            // 8192 bytes.
            for (int n; (n = input.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void report(String action, final String message) {
        // The broadcast carries only the action and no message, so listeners tell success from
        // failure by BROADCAST_RINGTONE_SET or BROADCAST_ERROR.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread
        // that has none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used, so the toast doesn't depend on the service,
                // which IntentService stops once its intents are handled.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

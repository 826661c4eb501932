/*
 * Runs as a started service in which each start intent either queues a Download or cancels one.
 * Downloads run on a single-thread executor and are kept in a concurrent map keyed by URL. The
 * main thread (onStartCommand) and the worker thread both use that map, and it holds only queued
 * or running downloads. Each download leaves the map through finish, which broadcasts the final
 * event and stops the service once the map is empty. A Download's started flag decides whether the
 * worker or a cancel ends a queued download, so it ends only once.
 */
package com.mivorio.dev451595.app411771;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time; later requests wait in a queue. Broadcasts
 * (local) DOWNLOADING, PROGRESS {PROGRESS_BYTES, TOTAL_BYTES}, DOWNLOADED {AUTOPLAY,
 * AUTOPLAY_INTENT}, CANCELLED and ERROR {ERROR_MESSAGE}, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. The action CANCEL {FROM_URI, TIMESTAMP} drops a queued download or stops a
 * running one; a stopped or failed download leaves no file behind.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra name, as in EXTRA + "FROM_URI"; senders and receivers must build keys
     * the same way.
     */
    static final String EXTRA = "com.mivorio.dev451595.app411771.extra.";
    /**
     * Prefix of broadcast actions, with the event name appended, as in BROADCAST + "PROGRESS".
     */
    static final String BROADCAST = "com.mivorio.dev451595.app411771.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.mivorio.dev451595.app411771.FileDownloader.action.CANCEL";

    /**
     * A single worker thread, so downloads run strictly one after another in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by URL, so a second request for a URL that is already queued or running is ignored.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Holds the latest start id. stopSelf(lastStartId) does nothing if a newer start has arrived,
     * so a request that comes in while a download finishes keeps the service alive.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = url == null ? null : downloads.get(url);
            // A cancel without TIMESTAMP (read as MAX_VALUE) hits any download of the URL. A
            // cancel with one hits only downloads requested at or before that time: a cancel
            // stamped 1000 leaves a download stamped 2000 running.
            if (download != null && download.timestamp <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)) {
                download.cancelled = true;
                // Winning the flag means run() has not begun, so the queued download ends here and
                // its later run() returns at once. Losing it means the worker is already reading,
                // and the cancelled flag stops its loop.
                if (download.started.compareAndSet(false, true)) {
                    download.finish("CANCELLED", null);
                }
            }
            // Also called when nothing matched, so a cancel that started an idle service does not
            // leave it running.
            stopIfIdle();
        } else if (url != null && !downloads.containsKey(url)) {
            Download download = new Download(intent);
            downloads.put(url, download);
            executor.execute(download);
        }
        // The service is not restarted after being killed, so unfinished requests are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker and discards queued downloads, which then send no final broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {
        final Intent request;
        final String url;
        final String path;
        final long timestamp;
        /**
         * Written by the main thread on cancel and read by the worker in its loop, hence volatile.
         */
        volatile boolean cancelled;
        /** Set by the first of run() and a cancel of the queued download. */
        final AtomicBoolean started = new AtomicBoolean();

        Download(Intent request) {
            this.request = request;
            url = request.getStringExtra(EXTRA + "FROM_URI");
            path = request.getStringExtra(EXTRA + "TO_PATH");
            timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }

        @Override
        public void run() {
            // If a cancel already claimed the flag, this download has been reported CANCELLED and
            // removed, so there is nothing left to do.
            if (!started.compareAndSet(false, true)) {
                return;
            }
            broadcast("DOWNLOADING", null);
            HttpURLConnection connection = null;
            File file = new File(path);
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_error_http, code, url));
                }
                String type = connection.getContentType();
                // Parameters are dropped and the case is folded: "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg". Entries in the refused list must be lowercase to
                // match.
                String baseType = type == null ? "" : type.split(";")[0].trim();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(baseType.toLowerCase())) {
                    throw new IOException(getString(R.string.download_error_type, baseType, url));
                }
                // -1 when the server sends no length; progress broadcasts then carry -1 as the
                // total until the end.
                long total = connection.getContentLength();
                long done = 0;
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while (!cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Limits progress to one broadcast per 100 ms. lastReport starts at 0, so
                        // the first chunk always reports.
                        if (now - lastReport >= 100) {
                            lastReport = now;
                            broadcastProgress(done, total);
                        }
                    }
                }
                // A cancel mid-transfer leaves a partial file, which is deleted before CANCELLED
                // is sent.
                if (cancelled) {
                    file.delete();
                    finish("CANCELLED", null);
                } else {
                    // The last progress broadcast always goes out. With an unknown length the
                    // bytes read stand in as the total, so a 5000-byte file reports 5000 of 5000.
                    broadcastProgress(done, total < 0 ? done : total);
                    finish("DOWNLOADED", null);
                }
            } catch (IOException e) {
                // Any failure, including a non-200 code or a refused type, removes whatever was
                // written. An error caused by a cancel is reported as CANCELLED.
                file.delete();
                finish(cancelled ? "CANCELLED" : "ERROR", e.getMessage() != null ? e.getMessage()
                        : getString(R.string.download_error_io, url));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        void broadcastProgress(long done, long total) {
            Intent intent = newBroadcast("PROGRESS");
            intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        /**
         * Removes the entry before broadcasting so a receiver can request the same URL again at
         * once, then stops the service if no downloads are left.
         */
        void finish(String event, String error) {
            downloads.remove(url);
            broadcast(event, error);
            stopIfIdle();
        }

        void broadcast(String event, String error) {
            Intent intent = newBroadcast(event);
            if (error != null) {
                intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            }
            if ("DOWNLOADED".equals(event)) {
                // Copied from the request so the receiver can start playback of the finished file.
                intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        Intent newBroadcast(String event) {
            Intent intent = new Intent(BROADCAST + event);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", url);
            intent.putExtra(EXTRA + "TO_PATH", path);
            // Every event repeats the request's URL, target path and cache filename so receivers
            // can match it to their entry.
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            return intent;
        }
    }
}

/*
 * Runs AudioCacheService end to end under Robolectric, with the test doing the system's part.
 * bindCache starts the cache, binds it, selects the index file and runs the loader that the cache
 * starts. send delivers action intents to that one cache instance, and runDownloader hands each
 * FileDownloader start to one long-lived downloader. Every local broadcast from the cache, saver
 * and downloader is added to the shared received list, and last and statuses read results back
 * from it. Started services must be taken in the order they were started, because takeStarted uses
 * up the app's queue of started services as it searches.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev451595.app411771.CacheItem.CacheStatus;
import com.mivorio.dev451595.app411771.stubserver.StubServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts, binds and drives AudioCacheService and the services it starts as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name in these tests is built from X; EXTRA adds the segment that
     * intent extra keys share.
     */
    private static final String X = "com.mivorio.dev451595.app411771.";
    private static final String EXTRA = X + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast the setUp receiver sees, in the order it arrived; tests clear it
     * before the step they check, so last finds that step's newest broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private StubServer server;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Goes up with every startCommand, whichever service gets it, so no two deliveries share a
     * start id.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restartProcess();
        // Clearing the LocalBroadcastManager singleton drops receivers left by earlier tests, so
        // only this test's receiver records broadcasts.
        AppTestSupport.clearStatic(LocalBroadcastManager.class, "mInstance");
        // Port 0 lets the stub server take any free port; tests build URLs through server.url.
        server = StubServer.start(0);
        IntentFilter filter = new IntentFilter();
        // Names the cache, saver and downloader broadcasts the tests inspect; each short action
        // gets the X prefix.
        for (String action : new String[] {"AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(X + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the static index maps are gone (and, from setUp, the broadcast receivers). */
    private static void restartProcess() throws Exception {
        // Clearing the static cacheMaps drops the in-memory index, so the next bind has to read
        // the index back from its saved file.
        AppTestSupport.clearStatic(AudioCacheService.class, "cacheMaps");
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Idles the main looper again and again until the condition holds; work the services post
        // to the main thread only runs while it idles.
        AppTestSupport.await(() -> shadowOf(Looper.getMainLooper()).idle(), condition);
    }

    private Intent last(String action) {
        // Scans backward so the newest broadcast with that action wins; gives null if none
        // arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(X + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * The STATUS extras of STATUS_CHANGE broadcasts whose FILE equals url, in the order sent; a
     * clean download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast.STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    /** The next service the app started of that class (others started before it are passed over). */
    private Intent takeStarted(Class<? extends Service> cls) {
        Intent intent;
        do {
            // Each call uses up one queued start, and starts of other classes are thrown away on
            // the way, so a later takeStarted for them finds nothing. Gives null when the queue
            // runs out.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private <T extends Service> void run(Class<T> cls) {
        Intent intent = takeStarted(cls);
        // Builds a fresh instance for every start, so a service that must keep state between
        // starts goes through runDownloader instead.
        Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
    }

    /** Delivers the next FileDownloader start to the one running downloader. */
    private void runDownloader() {
        Intent intent = takeStarted(FileDownloader.class);
        // The downloader is created once per test and then kept, so later starts (queued URLs,
        // cancel requests) reach the instance that holds the running download.
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class, intent).create();
        }
        downloader.withIntent(intent).startCommand(0, startId++);
    }

    /** Starts and binds the cache as a screen does: START, bind, select audio_cache.dat, load. */
    private void bindCache() throws Exception {
        // Cleared first so the wait below sees only this bind's LOADED or ERROR.
        received.clear();
        Intent start = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, startId++);
        // The binder from onBind is registered before bindService, so the connection receives the
        // real AudioBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioCacheService) ((AudioBinder<?>) binder).serviceReference.get();
                // The index file is selected as soon as the connection gives the service.
                service.select("audio_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which selects the index; the AudioCacheLoader start
        // then taken by run comes from that.
        shadowOf(Looper.getMainLooper()).idle();
        run(AudioCacheLoader.class);
        // Either broadcast ends the wait, so a load that fails does not hang the bind.
        await(() -> last("AudioCache.broadcast.LOADED") != null || last("AudioCache.broadcast.ERROR") != null);
        received.clear();
    }

    private void send(Intent intent) {
        // Every action goes to the same cache instance through withIntent; the idle lets posted
        // work and broadcasts finish before the caller checks.
        cache.withIntent(intent).startCommand(0, startId++);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent downloadIntent(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Sends DOWNLOAD, delivers the downloader start it causes and waits for DOWNLOADED; received
     * then still holds that download's broadcasts.
     */
    private void download(String url) throws Exception {
        send(downloadIntent(url));
        runDownloader();
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
    }

    @Test
    public void downloadsUrlIntoCacheUnderForegroundNotification() throws Exception {
        bindCache();
        String url = server.url("/tone.wav");
        send(downloadIntent(url));
        // The foreground notification is up as soon as DOWNLOAD is handled, before the downloader
        // has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        runDownloader();
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        byte[] served = server.bytes("/tone.wav");
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS reports both counts equal to the served length, so the whole body
        // arrived.
        assertEquals(served.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(served.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(service.isInCache(url));
        assertArrayEquals(served, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlAnswersAlreadyInCacheWithoutDownloading() throws Exception {
        bindCache();
        String url = server.url("/tone.wav");
        download(url);
        // Empties the started-service queue, so any FileDownloader start found below could only
        // come from the repeated request.
        shadowOf(app).clearStartedServices();

        send(downloadIntent(url));
        assertEquals(service.getCachePath(url), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
        assertEquals(null, takeStarted(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDone() throws Exception {
        bindCache();
        Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
        // Wraps a PLAY for AudioService; the test requires the cache to start it when the download
        // ends.
        PendingIntent pending = PendingIntent.getService(app, RequestCodes.next(), play, 0);
        // The URL with a query is cached first; the test then requires the bare URL to download
        // again and play.
        download(server.url("/tone.wav") + "?episode=1");
        send(downloadIntent(server.url("/tone.wav")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", pending));
        runDownloader();
        // Cleared after the second downloader start, so the wait needs a DOWNLOADED that arrives
        // after that point.
        received.clear();
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

        boolean played = false;
        // The play counts as sent if any started service carries the PLAY action.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            played |= play.getAction().equals(started.getAction());
        }
        assertTrue(played);
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        // A larger body on its own path, so the first download is still running when the second
        // URL and the cancels arrive.
        server.put("/slow.wav", "audio/wav", new byte[256 * 1024], 100);
        bindCache();
        String running = server.url("/slow.wav");
        String queued = server.url("/tone.wav");
        send(downloadIntent(running));
        runDownloader();
        // Waiting for a PROGRESS makes sure the first download is under way before the second URL
        // is sent.
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        send(downloadIntent(queued));
        runDownloader();
        // The second start reaches a busy downloader, which leaves that URL QUEUED.
        assertEquals(CacheStatus.QUEUED, service.getStatus(queued));

        service.cancelDownload(queued);
        // cancelDownload starts the downloader again, and runDownloader delivers that start.
        runDownloader();
        await(() -> service.getStatus(queued) == CacheStatus.CANCELLED);
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(running));
        // The running download's partial file exists until its own cancel, which must delete it.
        File partial = new File(service.getCachePath(running));
        assertTrue(partial.exists());

        service.cancelDownload(running);
        runDownloader();
        await(() -> service.getStatus(running) == CacheStatus.CANCELLED);
        assertFalse(partial.exists());
        // The running URL never reaches DOWNLOADED: its statuses end at CANCELLED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(running));
        assertEquals(running, last("FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileAndReportsUncachedUrl() throws Exception {
        bindCache();
        String url = server.url("/tone.wav");
        download(url);
        String path = service.getCachePath(url);

        // Deleting a cached URL broadcasts DELETED with the old path, and both the file and the
        // index entry are gone.
        service.deleteCachedFile(url);
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));

        // Deleting a URL that was never cached answers with ERROR, whose FILE is that URL and
        // whose message contains it.
        String other = server.url("/never-downloaded.wav");
        service.deleteCachedFile(other);
        // Only an idle is used here: the ERROR must arrive within this one pass.
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(other, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(other));
    }

    @Test
    public void indexIsReadBackAfterRestartAndOldScreenFileMerged() throws Exception {
        bindCache();
        String paused = server.url("/a.wav");
        String queued = server.url("/b.wav");
        // A PAUSED entry with progress and a QUEUED entry; both must survive the restart.
        service.setProgress(paused, 4200, CacheStatus.PAUSED);
        service.setStatus(queued, CacheStatus.QUEUED);
        // Destroying the cache starts AudioCacheSaver, which run executes; SAVED means the index
        // is on disk.
        cache.destroy();
        run(AudioCacheSaver.class);
        await(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

        // The in-memory index is dropped only after the save, so the next bind must read it from
        // the file.
        restartProcess();
        String old = server.url("/c.wav");
        File oldFile = app.getFileStreamPath("Podcast30277_cache.dat");
        // One tab-separated line: the URL, an empty field, false, the status name and the
        // progress, which the merge must carry over.
        Files.write(oldFile.toPath(), (old + "\t\tfalse\tSTOPPED\t900\n").getBytes(StandardCharsets.UTF_8));
        bindCache();
        // The wait also needs the old file to be gone, so the merge deletes it once it is read.
        service.loadIfNotFound("Podcast30277_cache.dat");
        run(AudioCacheLoader.class);
        await(() -> last("AudioCache.broadcast.LOADED") != null && !oldFile.exists());

        assertEquals(CacheStatus.PAUSED, service.getStatus(paused));
        assertEquals(4200, service.getProgress(paused));
        assertEquals(CacheStatus.QUEUED, service.getStatus(queued));
        assertEquals(CacheStatus.STOPPED, service.getStatus(old));
        assertEquals(900, service.getProgress(old));
        // The notfound_ preference keyed by the old file's name records that this file has been
        // handled.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast30277_cache.dat", false));
    }

    @Test
    public void failedDownloadsEndInErrorWithMessage() throws Exception {
        bindCache();
        // The second server is stopped at once, so its URL points at a port where nothing listens
        // and the connection is refused.
        StubServer gone = StubServer.start(0);
        String refused = gone.url("/tone.wav");
        gone.stop();
        // A missing path, a refused connection and an HTML page; each must end in ERROR with a
        // message, with no file left and the foreground stopped.
        for (String url : Arrays.asList(server.url("/missing.wav"), refused, server.url("/page.html"))) {
            // Cleared on each pass so the wait sees this URL's error and not the one before it.
            received.clear();
            send(downloadIntent(url));
            runDownloader();
            await(() -> last("AudioCache.broadcast.ERROR") != null);
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertFalse(new File(service.getCachePath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }
}

/*
 * Static helpers for the Robolectric tests. They start screens the way the launcher would and
 * stand in for the system by handing started service intents to services built by hand. They also
 * wait on conditions, register fake media lengths, and read views from screens, dialogs and list
 * rows. Many steps idle the main looper first, so posted work has run before the next started
 * intent or view is read. A test usually builds its services, opens a screen and then calls
 * deliver after each action.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.dev451595.app411771.stubserver.StubServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Opens screens as a user does (from the manifest's launcher), and the other steps the tests share. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the manifest's launcher and taps the row with the given title. */
    static Activity openFromLauncher(String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is limited to the app's own package, so only its launcher is resolved.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity home = Robolectric.buildActivity(launcher, main).setup().get();
        ListView list = home.findViewById(R.id.list);
        // populateItems makes the ListView create its rows, so items and clicks work without a
        // real layout pass.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by String.equals on the adapter item, so only String items can
            // match a title.
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                // Robolectric only records the click's startActivity, and the recorded intent,
                // extras included, is then used to build the next screen.
                Intent started = shadowOf(home).getNextStartedActivity();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                // The launcher activity stays created but is not returned.
                return Robolectric.buildActivity(screen, started).setup().get();
            }
        }
        // Reached only after every row has been checked and none equals the title.
        throw new AssertionError("no launcher row " + title);
    }

    /** One round of a wait: what the test lets run before it looks again. */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step until the condition holds, 1000 rounds 10 ms apart at most; fails "timed out" after. */
    static void await(Step step, BooleanSupplier condition) throws Exception {
        // The condition is checked after every step, and the sleep comes only after a failed
        // check. A condition that holds at once costs no wait, and the sleeps add up to about 10 s
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Creates the audio service and binds it for every bindService, as the system does. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService to AudioService's component gets this one binder, whatever the
        // intent's action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Creates the audio service and binds it for the START and PLAY intents the podcast screens bind with. */
    static AudioService bindAudioServiceForStartAndPlay() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered once per intent, one for each action, with the same service
        // behind both.
        for (String action : new String[] {AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        }
        return audio;
    }

    /** Plays the system's part: hands each started intent to the audio service. */
    static void deliver(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Handles at most ten intents per call, and the looper is idled before each one so intents
        // started from posted work are seen.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).peekNextStartedService();
            // The queue is peeked first, so an intent for another service stays queued and ends
            // the loop without being consumed.
            if (started == null || !AudioService.class.getName().equals(started.getComponent().getClassName())) {
                return;
            }
            // Every delivery here uses start id 1.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
    }

    /** Plays the system's part for the podcast screens: hands each intent the app starts to its service. */
    static final class PodcastServices {
        private final AudioService audio;
        private final ServiceController<AudioCacheService> cache;
        /**
         * Built on the first FileDownloader intent and then kept, so later intents reach the same
         * service instance.
         */
        private ServiceController<FileDownloader> downloader;
        /**
         * Goes up by one for each intent delivered, across all services.
         */
        private int startId;

        /** startId is the next start id to give; the cache may have been started with those before it. */
        PodcastServices(AudioService audio, ServiceController<AudioCacheService> cache, int startId) {
            this.audio = audio;
            this.cache = cache;
            this.startId = startId;
        }

        /**
         * Handles up to 50 intents per call. Unlike the static deliver, it takes every queued
         * intent whichever service it names, giving each a new start id.
         */
        @SuppressWarnings("unchecked")
        void deliver() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, startId++);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    // The cache goes through its ServiceController, so onStartCommand runs on the
                    // service the test created.
                    cache.withIntent(intent).startCommand(0, startId++);
                } else if (name.equals(FileDownloader.class.getName())) {
                    if (downloader == null) {
                        downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                    }
                    downloader.withIntent(intent).startCommand(0, startId++);
                } else {
                    // Any other service gets a new instance, created and started for this intent
                    // alone.
                    Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, startId++);
                }
            }
        }
    }

    /**
     * Gives the service a PLAY of the second track of a list it doesn't hold, with the manager's
     * load intent to fetch it; returns that load intent as the service started it.
     */
    static Intent playWaitingForList(AudioService service, String playlistId, Intent load) {
        Application app = RuntimeEnvironment.getApplication();
        // Track index 1 is the second track, and the start id is 1. The load intent travels as a
        // PendingIntent, so the service can start it itself when the list is missing.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0)), 0, 1);
        // The intent started through that PendingIntent is taken off the application's
        // started-service queue.
        return shadowOf(app).getNextStartedService();
    }

    /** Lets the given time pass on the main looper, then delivers to the audio service. */
    static void later(AudioService service, long millis) {
        // idleFor moves the looper's clock forward, running delayed posts that fall due within the
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver(service);
    }

    /** Sets a static field to null: what a new process starts with. */
    static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets private fields be reset, and a static field ignores the object
        // argument, hence the first null. A primitive field can't take null, so set throws for it.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Gives each episode of the podcast, streamed and as its downloaded copy in the cache, its length. */
    static void addEpisodeMedia(StubServer server, String podcast) {
        Application app = RuntimeEnvironment.getApplication();
        for (StubServer.Episode episode : server.episodes(podcast)) {
            // The length is given in milliseconds, and the 0 is the preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(episode.seconds * 1000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url(episode.path)), info);
            // The cached copy's name is the last segment of the episode's path: "/p/a/ep1.mp3"
            // gives "ep1.mp3" in the audio_cache folder, the same folder
            // StorageUtils.getAudioCacheDirectory names.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getExternalFilesDir("audio_cache"),
                    episode.path.substring(episode.path.lastIndexOf('/') + 1)).getPath()), info);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The view holder of a position of the screen's list, laid out on a 480x800 screen. */
    static RecyclerView.ViewHolder holder(Activity screen, int position) {
        // The RecyclerView is measured and laid out by hand at 480x800 so it binds holders for the
        // rows that fit. A position beyond those has no holder, and null is returned.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    static View row(Activity screen, int position) {
        // Each call lays the list out again, so rows reflect any adapter change made since the
        // last call.
        return holder(screen, position).itemView;
    }

    static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    /** Long-presses a list row and picks its first context-menu entry of the given group; false if it has none. */
    static boolean pickContextEntry(Activity screen, int position, int group) {
        List<MenuItem> items = new ArrayList<>();
        // A proxy ContextMenu records only four-argument add calls, taking args[0] as the group
        // and args[1] as the item id. Other methods return the proxy when they return a
        // ContextMenu, so chained calls keep working, and return null otherwise.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(AppTestSupport.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((View.OnCreateContextMenuListener) holder(screen, position)).onCreateContextMenu(menu, row(screen, position), null);
        // Items are tried in the order they were added, and only the first one of the group is
        // picked.
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                // The screen's result for the item is ignored; true only says that an entry was
                // found.
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }
}

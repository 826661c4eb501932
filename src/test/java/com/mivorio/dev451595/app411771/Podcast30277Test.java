/*
 * Runs the Podcast30277 list and episode screens end to end against a local StubServer that serves
 * the feed and the episode media. AudioService and AudioCacheService are built as real services
 * and bound into the application shadow. setUp clears static state left by earlier tests, starts
 * the server and services, and notes when the cache index has loaded. After each action, pending
 * service work is pushed through with services.deliver, either once or repeatedly inside await
 * until a condition holds. Checks read the player's state, the cache's status and progress,
 * toasts, and view texts.
 */
package com.mivorio.dev451595.app411771;

import static com.mivorio.dev451595.app411771.AppTestSupport.pickContextEntry;
import static com.mivorio.dev451595.app411771.AppTestSupport.row;
import static com.mivorio.dev451595.app411771.AppTestSupport.rowText;
import static com.mivorio.dev451595.app411771.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import com.mivorio.dev451595.app411771.CacheItem.CacheStatus;
import com.mivorio.dev451595.app411771.stubserver.StubServer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Podcast30277 screens' jobs, from the launcher, with the services run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30277Test {

    /**
     * The podcast key the stub server's episodes are stored under; it is used to build expected
     * episode URLs and feed paths.
     */
    private static final String PODCAST = "podcast30277";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AudioService audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Bundles the audio and cache services so that deliver can run their pending work.
     */
    private AppTestSupport.PodcastServices services;
    /** The cache index has been read (LOADED), or found missing (ERROR), at start. */
    private boolean cacheLoaded;
    /**
     * The list screen opened last. rows, rowMenu and openEpisode all act on it, so openList must
     * run before them.
     */
    private Podcast30277 list;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before the cache service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric keeps static fields between tests in a run. The broadcast manager singleton
        // and the cache's static maps are cleared so receivers and cache entries from an earlier
        // test don't carry over.
        AppTestSupport.clearStatic(LocalBroadcastManager.class, "mInstance");
        AppTestSupport.clearStatic(AudioCacheService.class, "cacheMaps");
        // No playlist from an earlier test may stay current either.
        Podcast30277_PlaylistManager.setCurrentPlaylist(null);
        server = StubServer.start();
        AppTestSupport.addEpisodeMedia(server, PODCAST);
        audio = AppTestSupport.bindAudioServiceForStartAndPlay();
        Intent start = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache service is created and sent its START command before any screen binds, so it
        // can report LOADED or ERROR on its own.
        cache = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // Makes bindService with the START intent return the running cache's binder instead of
        // creating a second instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(start));
        services = new AppTestSupport.PodcastServices(audio, cache, 2);
        IntentFilter loaded = new IntentFilter("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED");
        loaded.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the broadcast manager made fresh above; either broadcast ends the cache
        // part of openList's wait.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoaded = true;
            }
        }, loaded);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // services.deliver is passed as the step AppTestSupport.await runs while it waits for
        // condition.
        AppTestSupport.await(services::deliver, condition);
    }

    private void later(long millis) throws Exception {
        // Moves the main looper's clock forward by millis and runs whatever fell due, such as the
        // elapsed-time update after later(2000). Service work is delivered afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.deliver();
    }

    private Podcast30277 openList() throws Exception {
        list = (Podcast30277) AppTestSupport.openFromLauncher("Second Podcast");
        // Both must hold before any test goes on: the cache index has been read and the three feed
        // rows are shown.
        await(() -> cacheLoaded && rows() == 3);
        return list;
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // Before the adapter is set the count is 0 instead of a NullPointerException, so awaits
        // can poll from the very start.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Long-presses a row and picks its context-menu entry of the given group; false if it has none. */
    private boolean rowMenu(int position, int group) throws Exception {
        if (!pickContextEntry(list, position, group)) {
            return false;
        }
        // Delivers at once, so the service work the entry triggered has started before the caller
        // checks anything.
        services.deliver();
        return true;
    }

    private Podcast30277_Episode openEpisode(int position) throws Exception {
        row(list, position).performClick();
        // The row click starts the episode screen. Its intent is taken from the list's shadow and
        // used to build the real activity, which setup takes through create, start and resume.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast30277_Episode episode = Robolectric.buildActivity(Podcast30277_Episode.class, intent).setup().get();
        services.deliver();
        return episode;
    }

    private String episodeUrl(int position) {
        // The full URL of the given episode on the stub server; the player's current item and the
        // cache's methods are checked against this same string.
        return server.url(server.episodes(PODCAST).get(position).path);
    }

    @Test
    public void listComesFromTheFeedIsSavedAndRefreshReadsTheFeedAgain() throws Exception {
        openList();
        assertEquals("Show 3: Seven", rowText(list, 0, R.id.row_title));
        // Loading from the feed writes the playlist file.
        assertTrue(app.getFileStreamPath("Podcast30277_playlist.json").exists());

        // Replaces the feed with a one-item feed; refresh must read the feed again instead of the
        // saved list.
        server.put("/" + PODCAST + "/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>Show 4: Five</title><enclosure url=\"" + server.url("/tone.wav") + "\" type=\"audio/wav\"/>"
                + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        await(() -> rows() == 1);

        // A later launch within the day reads the saved list, without the feed
        server.stop();
        list = (Podcast30277) AppTestSupport.openFromLauncher("Second Podcast");
        await(() -> rows() == 1);
    }

    @Test
    public void tappingAnEpisodeShowsItsTitleDateDurationAndDescription() throws Exception {
        openList();
        Podcast30277_Episode episode = openEpisode(1);
        assertEquals("Show 2: Six", text(episode, R.id.title_text));
        // track_text shows position plus one out of the row count: position 1 gives 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        // The duration comes from the six-second episode media; 6 s formats as 0:06.
        assertEquals("0:06", text(episode, R.id.time_total));
        assertEquals("Six seconds.", text(episode, R.id.description_text));
    }

    @Test
    public void playStreamsWithPauseSeekRewindAndElapsedTime() throws Exception {
        openList();
        Podcast30277_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(episodeUrl(0), audio.getCurrentItem().url);
        // In the default play mode the episode plays from its server URL, so the status reads
        // Streaming.
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Two seconds of looper time move the elapsed time to 0:02.
        later(2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the seek listener as if the user dragged to 5000 ms; passing fromUser as true is
        // what makes the screen seek the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        services.deliver();
        assertEquals(5000, audio.getPosition());
        episode.findViewById(R.id.pause).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        // Rewinding the playing episode moves the player to 0 and clears the cache's saved
        // progress for its URL.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.deliver();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.get().getProgress(episodeUrl(0)));
    }

    @Test
    public void downloadCancelAndDeleteFollowTheCache() throws Exception {
        openList();
        Podcast30277_Episode episode = openEpisode(2);
        String url = episodeUrl(2);
        // Once the cache holds the downloaded file, the status, the progress bar and the delete
        // item all change.
        shadowOf(episode).clickMenuItem(R.id.download);
        await(() -> cache.get().isInCache(url));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.get().isInCache(url));

        // From the list: a slow download shows its progress and is cancelled; delete after a download
        String slow = episodeUrl(1);
        // Episode 1's body becomes 256 KiB, with 100 also passed to the server, so the DOWNLOADING
        // state can be caught before the cancel is picked.
        server.put(server.episodes(PODCAST).get(1).path, "audio/wav", new byte[256 * 1024], 100);
        // As the awaited cache states show, group 12 starts a download, group 13 cancels it, and
        // group 19 deletes the downloaded file.
        assertTrue(rowMenu(1, 12));
        await(() -> cache.get().getStatus(slow) == CacheStatus.DOWNLOADING);
        assertTrue(rowMenu(1, 13));
        await(() -> cache.get().getStatus(slow) == CacheStatus.CANCELLED);
        assertTrue(rowMenu(2, 12));
        await(() -> cache.get().isInCache(url));
        assertTrue(rowMenu(2, 19));
        await(() -> !cache.get().isInCache(url));
    }

    @Test
    public void downloadModePlaysTheEpisodeWhenItsDownloadEnds() throws Exception {
        // With DOWNLOAD as the default play mode, play first fetches the episode into the cache
        // and starts the player only once the file is there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        Podcast30277_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertTrue(cache.get().isInCache(episodeUrl(1)));
        assertEquals(episodeUrl(1), audio.getCurrentItem().url);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // From the list's menu: the play intent goes with the download and starts that row
        assertTrue(rowMenu(0, 11));
        await(() -> episodeUrl(0).equals(audio.getCurrentItem().url));
        assertTrue(cache.get().isInCache(episodeUrl(0)));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    @Test
    public void rewindAndDownloadOnAnEpisodeLeaveTheOnePlayingAlone() throws Exception {
        openList();
        // Group 14 plays row 0 right away, so two seconds later the player is past 2000 ms.
        assertTrue(rowMenu(0, 14));
        later(2000);
        Podcast30277_Episode episode = openEpisode(2);
        String url = episodeUrl(2);
        // Progress is set by hand on an episode other than the one playing.
        cache.get().setProgress(url, 3000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.deliver();
        // Rewinding episode 2 clears only that episode's saved progress; the player, still on
        // episode 0, stays at or past 2000.
        assertTrue(audio.getPosition() >= 2000);
        assertEquals(0, cache.get().getProgress(url));

        cache.get().setProgress(url, 1500);
        shadowOf(episode).clickMenuItem(R.id.download);
        await(() -> cache.get().isInCache(url));
        // Downloading keeps the saved progress of 1500 instead of resetting it.
        assertEquals(1500, cache.get().getProgress(url));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        openList();
        // Group 4 shares the row.
        assertTrue(rowMenu(2, 4));
        Intent fromList = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, fromList.getAction());
        String text = fromList.getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with Listening to, the title, and an opening parenthesis followed by
        // Stub Radio Crew and a comma, and must end with the episode URL. The rest inside the
        // parentheses is not checked.
        assertTrue(text, text.startsWith("Listening to Show 1: Four (Stub Radio Crew, "));
        assertTrue(text, text.endsWith(") " + episodeUrl(2)));

        Podcast30277_Episode episode = openEpisode(2);
        shadowOf(episode).clickMenuItem(R.id.share);
        // The episode screen's share must build exactly the same text as the list.
        assertEquals(text, shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndSettingsFromTheMenus() throws Exception {
        openList();
        assertTrue(rowMenu(1, 14));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // From the list, the playing track opens as an episode screen with TRACK_INDEX 1, the row
        // that group 14 started.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast30277_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        Podcast30277_Episode episode = openEpisode(2);
        // On an episode screen the same item switches that screen to the playing episode in place:
        // the title turns from Show 1 to Show 2.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Show 2: Six", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleChosenFromTheMenuReachesThePlayer() throws Exception {
        openList();
        // These menu items set the mode directly on the audio service; clickMenuItem returns true
        // when the item was handled.
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void aPlayWaitingForTheListPlaysOnceTheFeedIsExpanded() throws Exception {
        // A download-and-play's PLAY reaches the player before any list was saved: the manager
        // finds no saved list, and the list screen then expands the feed
        Playlist wanted = new Playlist.Builder("Podcast30277/podcast_playlist_411771_451595_30277", null).build();
        // Sends the play pending intent for item 1 before the list screen has ever run.
        Podcast30277.createPlayPendingIntent(app, wanted, 1, null, RequestCodes.next()).send();
        // The manager records NOT_FOUND in its shared preferences when there is no saved list.
        await(() -> "NOT_FOUND".equals(app.getSharedPreferences(Podcast30277_PlaylistManager.SHARED_PREFS, 0)
                .getString(Podcast30277_PlaylistManager.PREF_STATUS, null)));
        openList();
        // Once the list screen has expanded the feed, the waiting play starts item 1.
        await(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertEquals(episodeUrl(1), audio.getCurrentItem().url);
    }

    @Test
    public void unreadableFeedAndUnplayableEpisodeShowTheirErrors() throws Exception {
        openList();
        // Media info for 6000 ms with no preparation delay; an error (what 1, extra 0) fires 10 ms
        // into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(6000, 0);
        broken.scheduleErrorAtOffset(10, 1, 0);
        // Registered under the episode's URL as its data source, so only that episode fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episodeUrl(1)), broken);
        Podcast30277_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        // 100 ms of looper time passes the 10 ms error.
        later(100);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("Error", text(episode, R.id.status_text));

        // With the server down, refresh can't read the feed: a toast appears and the three rows
        // loaded earlier stay.
        server.stop();
        shadowOf(list).clickMenuItem(R.id.refresh);
        await(() -> "Unable to read the podcast feed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, rows());
    }
}

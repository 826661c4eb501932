/*
 * Drives the Podcast34676 list and episode screens end to end under Robolectric, against a
 * StubServer that serves the podcast feed and its episode audio. setUp resets static state, starts
 * the server, binds the audio service and wires the cache service so the app's bind reaches it. It
 * then wraps both services in a PodcastServices whose deliver step every wait repeats until its
 * condition holds. The private helpers open the list and wait for its three rows, pick
 * context-menu groups, open an episode from a row and read share intents, and the tests work
 * through them.
 */
package com.mivorio.dev451595.app411771;

import static com.mivorio.dev451595.app411771.AppTestSupport.pickContextEntry;
import static com.mivorio.dev451595.app411771.AppTestSupport.row;
import static com.mivorio.dev451595.app411771.AppTestSupport.rowText;
import static com.mivorio.dev451595.app411771.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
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
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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

/** The Podcast34676 screens' jobs, from the launcher, with the services driven as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Podcast34676Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AudioService audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Its deliver step is run between every check of a wait, and it is given the same audio
     * service and cache controller the tests assert on.
     */
    private AppTestSupport.PodcastServices services;
    private Podcast34676 list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields outlive a test while Robolectric makes a new Application each time, so the
        // cache maps, the LocalBroadcastManager singleton and the current playlist are cleared to
        // keep one test's receivers and lists out of the next.
        AppTestSupport.clearStatic(AudioCacheService.class, "cacheMaps");
        AppTestSupport.clearStatic(LocalBroadcastManager.class, "mInstance");
        Podcast34676_PlaylistManager.setCurrentPlaylist(null);
        server = StubServer.start();
        // Registers the podcast34676 feed and its episode files; url(position) and the row
        // assertions below rely on these entries.
        AppTestSupport.addEpisodeMedia(server, "podcast34676");
        audio = AppTestSupport.bindAudioServiceForStartAndPlay();
        // Created through Robolectric's controller so the tests can read cache status directly
        // through cache.get().
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent start = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.START", null, app, AudioCacheService.class);
        // Robolectric connects a bindService call only to a binder registered for that intent, so
        // the START action intent is mapped to this controller's own binder; without it the app
        // would never reach this cache instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent()));
        services = new AppTestSupport.PodcastServices(audio, cache, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Each poll first runs services.deliver, so pending service work and broadcasts move
        // forward between checks of the condition.
        AppTestSupport.await(services::deliver, condition);
    }

    private void open() throws Exception {
        list = (Podcast34676) AppTestSupport.openFromLauncher("Podcast");
        // The stub feed has three episodes, so three rows mean the feed or the saved list has been
        // read and shown.
        await(() -> adapter().getItemCount() == 3);
    }

    private RecyclerView.Adapter<?> adapter() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // The recycler has no adapter until the list loads, so a placeholder adapter stands in and
        // the wait conditions can call getItemCount without a null check.
        return adapter != null ? adapter : new PlaylistAdapter(app, null, null, null, null, 0);
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextMenu(int position, int group) throws Exception {
        if (!pickContextEntry(list, position, group)) {
            throw new AssertionError("no context entry " + group);
        }
        // Lets the services act on whatever the chosen entry started before the caller checks its
        // effect.
        services.deliver();
    }

    private Podcast34676_Episode openEpisode(int position) throws Exception {
        row(list, position).performClick();
        // The row click only starts the episode screen by intent; building the activity from the
        // captured intent plays the system's part, and deliver lets the new screen pick up the
        // service state.
        Intent started = shadowOf(list).getNextStartedActivity();
        Podcast34676_Episode episode = Robolectric.buildActivity(Podcast34676_Episode.class, started).setup().get();
        services.deliver();
        return episode;
    }

    private String url(int position) {
        // Tests use one position for both a row and its URL, so the server's episode order has to
        // match the list's row order (position 0 is Episode 3).
        return server.url(server.episodes("podcast34676").get(position).path);
    }

    private String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Fails the test if the activity started anything other than a send intent.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsReadFromTheFeedSavedLoadedAgainAndRefreshed() throws Exception {
        open();
        assertEquals("Episode 3: Five seconds", rowText(list, 0, R.id.row_title));
        assertEquals("Episode 1: Two seconds", rowText(list, 2, R.id.row_title));
        // Waiting for the file alone could let the next open read a half-written save, so the save
        // must also have finished.
        await(() -> app.getFileStreamPath("Podcast34676_playlist.json").exists()
                && !Podcast34676_PlaylistManager.isSaving(app));

        // Replaces the feed with a single Episode 4 item; a reopen that still shows the old first
        // row proves the list came from the saved file, not the feed.
        server.put("/podcast34676/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>New</title>"
                + "<item><title>Episode 4</title><enclosure url=\"" + server.url("/tone.wav") + "\" type=\"audio/wav\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("the saved list, not the feed", "Episode 3: Five seconds", rowText(list, 0, R.id.row_title));

        // Refresh reads the feed whatever is saved, so the one-item feed replaces the three rows.
        shadowOf(list).clickMenuItem(R.id.refresh);
        await(() -> adapter().getItemCount() == 1);
        assertEquals("Episode 4", rowText(list, 0, R.id.row_title));

        // A saved list more than a day old is read from the feed again
        await(() -> !Podcast34676_PlaylistManager.isSaving(app));
        File saved = app.getFileStreamPath("Podcast34676_playlist.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 25 hours back puts the save just past the one-day limit, so the next open has to read
        // the feed and show Episode 5.
        json.put("savedAt", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        java.nio.file.Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        server.put("/podcast34676/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>New</title>"
                + "<item><title>Episode 5</title><enclosure url=\"" + server.url("/tone.wav") + "\" type=\"audio/wav\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // Opened directly instead of through open(), whose wait for three rows would never end
        // with a one-item feed.
        list = (Podcast34676) AppTestSupport.openFromLauncher("Podcast");
        await(() -> adapter().getItemCount() == 1 && "Episode 5".equals(rowText(list, 0, R.id.row_title)));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        open();
        Podcast34676_Episode episode = openEpisode(1);
        assertEquals("Episode 2: Three seconds", text(episode, R.id.title_text));
        // Row 1 of three rows is the second episode, shown as "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A higher tone, three seconds long.", text(episode, R.id.description_text));
        assertEquals("0:03", text(episode, R.id.time_total));
        String date = text(episode, R.id.date_text);
        assertFalse(date.isEmpty());
        // Only checks that the feed's raw date text was reformatted, so any display format passes.
        assertNotEquals("shown as a date, not as the feed has it", "Tue, 10 Jun 2025 09:00:00 GMT", date);
    }

    @Test
    public void playStreamsPausesAndSeeksTheEpisode() throws Exception {
        open();
        Podcast34676_Episode episode = openEpisode(0);
        // With the default play mode the episode streams from its URL, as the Streaming status and
        // the URL check show.
        episode.findViewById(R.id.play).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(url(0), audio.getCurrentItem().url);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Advancing the main looper one second moves the shadow player's position and lets the
        // screen's timer show 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(episode, R.id.time_current));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) to 3000 ms; the screen must seek
        // the service, so after the looper idles both the position and the time read three
        // seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, audio.getPosition());
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void downloadFirstModePlaysTheEpisodeWhenItsDownloadEnds() throws Exception {
        // With DOWNLOAD as the default play mode, Play first downloads the episode; the wait
        // covers both the download and the start of playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        Podcast34676_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.getState() == AudioService.PlaybackState.Playing);
        // The file being cached while playback runs shows the download ended before the episode
        // played.
        assertTrue(cache.get().isInCache(url(2)));
        assertEquals(url(2), audio.getCurrentItem().url);
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCachedFile() throws Exception {
        open();
        Podcast34676_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        await(() -> cache.get().isInCache(url(1)));
        episode.findViewById(R.id.play).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // The player is private to AudioService, so reflection reads it to compare the shadow
        // player's data source with the cached file's path instead of the episode URL.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(cache.get().getCachePath(url(1))),
                shadowOf((MediaPlayer) player.get(audio)).getDataSource());
        assertFalse(audio.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void episodeMenuDownloadsAndDeletesTheFile() throws Exception {
        open();
        Podcast34676_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        await(() -> cache.get().isInCache(url(1)));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // The progress bar is hidden once the download has finished.
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        // The toolbar menu is rebuilt through the main looper, so it is idled before the Delete
        // item's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Delete is offered for the downloaded episode",
                ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        File file = new File(cache.get().getCachePath(url(1)));
        assertTrue(file.exists());

        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deletion ends asynchronously, so one wait covers the file, the cache status and the
        // toast together.
        await(() -> !file.exists() && !cache.get().isInCache(url(1))
                && "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void aPlayWaitingForTheListPlaysTheEpisodeOnceTheFeedIsRead() throws Exception {
        // A podcast Play (as its notification sends) while the service holds no list and none is saved yet
        Playlist unread = new Playlist.Builder("Podcast34676/podcast_playlist_411771_451595_34676", "Podcast").build();
        // Sends the same PendingIntent the app builds for a podcast Play, before any list has been
        // read or saved.
        Podcast34676.createPlayPendingIntent(app, unread, 1, null, 1).send();
        // The manager's STATUS of NOT_FOUND shows the Play found no list, so it is still waiting
        // when the screen first reads the feed.
        await(() -> "NOT_FOUND".equals(app.getSharedPreferences(
                "com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager", 0).getString("STATUS", "")));
        open();
        // Opening reads the feed and the waiting Play goes on with the three-episode list,
        // starting the second episode.
        await(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertEquals(url(1), audio.getCurrentItem().url);
        assertEquals(3, audio.getPlaylist().size());
    }

    @Test
    public void listContextMenuDownloadsCancelsAndShowsTheStatus() throws Exception {
        // Episode 0 is served as 256 KiB of zero bytes so its download can be caught in the
        // DOWNLOADING state and cancelled.
        server.put(server.episodes("podcast34676").get(0).path, "audio/wav", new byte[256 * 1024], 100);
        open();
        // Group 12 starts a download and group 13 cancels it, as the status checks after each
        // show.
        contextMenu(0, 12);
        await(() -> cache.get().getStatus(url(0)) == CacheStatus.DOWNLOADING);
        assertEquals("Downloading", rowText(list, 0, R.id.row_state));
        contextMenu(0, 13);
        await(() -> cache.get().getStatus(url(0)) == CacheStatus.CANCELLED);
        assertEquals("Download cancelled", rowText(list, 0, R.id.row_state));

        // Episode 2 keeps its short file, so its download completes before group 19 deletes it.
        contextMenu(2, 12);
        await(() -> cache.get().isInCache(url(2)));
        assertEquals("Downloaded", rowText(list, 2, R.id.row_state));
        contextMenu(2, 19);
        await(() -> !cache.get().isInCache(url(2)));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        open();
        // Group 11 downloads and then plays; the cache check shows playback began from a finished
        // download.
        contextMenu(1, 11);
        await(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertTrue(cache.get().isInCache(url(1)));
        assertEquals(url(1), audio.getCurrentItem().url);
    }

    @Test
    public void shareSendsListeningToWithTheDateAndUrl() throws Exception {
        open();
        // Group 4 shares the row: the text starts with title, artist and date and ends with the
        // episode URL.
        contextMenu(1, 4);
        String text = sharedText(list);
        assertTrue(text, text.startsWith("Listening to Episode 2: Three seconds (Stub Studio, Jun 10"));
        assertTrue(text, text.endsWith(") " + url(1)));

        // The episode screen's Share item builds the same text for its own episode.
        Podcast34676_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.share);
        text = sharedText(episode);
        assertTrue(text, text.startsWith("Listening to Episode 3: Five seconds (Stub Studio, Jun 1"));
        assertTrue(text, text.endsWith(") " + url(0)));
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() throws Exception {
        open();
        // Group 14 plays row 2, so the goto item has to open that episode rather than the first
        // row's.
        contextMenu(2, 14);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        Podcast34676_Episode episode = Robolectric.buildActivity(Podcast34676_Episode.class, started).setup().get();
        assertEquals("Episode 1: Two seconds", text(episode, R.id.title_text));
    }

    @Test
    public void settingsOpensThePodcastSettings() throws Exception {
        open();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadableFeedKeepsTheListAndAFailingEpisodeShowsTheError() throws Exception {
        open();
        // A feed cut off inside an attribute can't be parsed, so the refresh must end with STATUS
        // ERROR_EXPANDING.
        server.put("/podcast34676/feed.xml", "application/rss+xml",
                "<rss><channel><item><enclosure url=\"".getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        await(() -> "ERROR_EXPANDING".equals(app.getSharedPreferences(
                "com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager", 0).getString("STATUS", "")));
        // Delivers the failure to the screen, which must keep its three rows and show the error
        // toast.
        services.deliver();
        assertEquals(3, adapter().getItemCount());
        await(() -> "Unable to read the podcast feed".equals(ShadowToast.getTextOfLatestToast()));

        // Makes the shadow player throw for episode 1's URL, so Play fails and the status reads
        // Error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unplayable"));
        Podcast34676_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        services.deliver();
        assertEquals("Error", text(episode, R.id.status_text));
    }
}

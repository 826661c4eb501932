/*
 * Drives the Radio203130 screen against a StubServer station with the audio service bound, using
 * ShadowMediaPlayer media info so the streams prepare after a set delay. The helpers open the
 * screen and deliver service work, run the playlist manager's intents by hand, pick a row's
 * track-info entry, and wait for the dialog that a real HTTP status fetch leads to. The tests
 * cover controls, autoplay rules, status pages, sharing, refresh and the MetadataTask error codes,
 * the last with AsyncTask run inline.
 */
package com.mivorio.dev451595.app411771;

import static com.mivorio.dev451595.app411771.AppTestSupport.deliver;
import static com.mivorio.dev451595.app411771.AppTestSupport.later;
import static com.mivorio.dev451595.app411771.AppTestSupport.pickContextEntry;
import static com.mivorio.dev451595.app411771.AppTestSupport.row;
import static com.mivorio.dev451595.app411771.AppTestSupport.rowText;
import static com.mivorio.dev451595.app411771.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.mivorio.dev451595.app411771.stubserver.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Radio screen's jobs, with the stub station running and the audio service bound as the system does. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private static final String STATION = "http://127.0.0.1:8480/stream";
    /**
     * This port is the one the status-page failure test starts a server without a status page on,
     * so this station's info fetch fails there.
     */
    private static final String QUIET_STATION = "http://127.0.0.1:8481/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AudioService service;
    private Radio203130 screen;

    @Before
    public void startStationAndBindService() throws Exception {
        server = StubServer.start();
        // Both streams get an hour's duration and a 300 ms preparation delay, which is why tests
        // step 300 ms before expecting Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(QUIET_STATION), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        service = AppTestSupport.bindAudioService();
    }

    @After
    public void stop() {
        server.stop();
        // Resets the AsyncTask executor that statusPageFailureCodes overrides, so later tests run
        // their tasks normally.
        ShadowPausedAsyncTask.reset();
    }

    private void open() throws Exception {
        screen = (Radio203130) AppTestSupport.openFromLauncher("Radio");
        // Delivers the screen's bind and any autoplay it starts to the service.
        deliver(service);
    }

    /** Plays the system's part for the playlist manager: handles the intent on its worker. */
    private void runManager(Intent intent) {
        assertEquals(Radio203130_PlaylistManager.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called on the test thread, so the manager's work is done on return;
        // idling the main looper then runs what it posted back.
        Robolectric.buildService(Radio203130_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks "Track info" (group 6) from its context menu. */
    private void stationInfo(int position) {
        if (!pickContextEntry(screen, position, 6)) {
            throw new AssertionError("no track info entry");
        }
    }

    /** Waits for the info task (real HTTP to the stub station) and the dialog it leads to. */
    private Dialog infoDialog() throws Exception {
        // At most 200 waits of 10 ms, about two seconds, for the fetch to replace the progress
        // dialog; each idle runs the task's result on the main looper.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithTheStations() throws Exception {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Stub Radio", rowText(screen, 0, R.id.row_title));
        assertEquals("A station without a status page.", rowText(screen, 1, R.id.row_description));
    }

    @Test
    public void tappingAStationPlaysItsStream() throws Exception {
        open();
        row(screen, 1).performClick();
        deliver(service);
        // Right after the tap the 300 ms preparation is still running, so the service and the row
        // both show Preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Quiet Radio", text(screen, R.id.track_title));
        assertEquals("Preparing", rowText(screen, 1, R.id.row_state));
        later(service, 300);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(QUIET_STATION, service.getCurrentItem().url);
        assertEquals("Playing", rowText(screen, 1, R.id.row_state));
        // Only the playing row shows a state; row 0's stays empty.
        assertEquals("", rowText(screen, 0, R.id.row_state));
    }

    @Test
    public void playPauseAndStopActOnTheService() throws Exception {
        open();
        // open autoplays the first station; 1.5 seconds in, the elapsed time reads 0:01.
        later(service, 1500);
        assertEquals("0:01", text(screen, R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // While paused the elapsed time blinks, so its visibility differs between two checks 500
        // ms apart.
        later(service, 500);
        int first = time.getVisibility();
        later(service, 500);
        assertTrue("elapsed time blinks", first != time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Playing again must leave the time visible whatever blink phase it was paused in.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.stop).performClick();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stop resets the time to 0:00 and brings back the play button.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aLaunchPlaysOnceBoundButNotFromTheNotification() throws Exception {
        open();
        later(service, 300);
        assertEquals(STATION, service.getCurrentItem().url);
        // The foreground notification's content intent is what the system would send to reopen the
        // screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio203130.class.getName(), reopen.getComponent().getClassName());
        screen.findViewById(R.id.stop).performClick();
        deliver(service);
        // Reopening from the notification after a stop must not start playback again.
        Robolectric.buildActivity(Radio203130.class, reopen).setup();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // AutoPlayTrack 1 makes this launch play the second station.
        Intent second = new Intent(app, Radio203130.class).putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Radio203130.class, second).setup();
        later(service, 300);
        assertEquals(QUIET_STATION, service.getCurrentItem().url);
        // A fresh launch while the second station plays keeps it playing
        open();
        later(service, 300);
        assertEquals(QUIET_STATION, service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void stationInfoShowsTheStatusPage() throws Exception {
        open();
        stationInfo(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        String newline = System.lineSeparator();
        // The title joins the station name and the stream's current song with a blank line, using
        // the platform line separator.
        assertEquals("Stub Radio" + newline + newline + server.songTitle(), text(dialog, R.id.title_text));
        // The counts come from the stub server: no listeners, its fixed maximum and its bitrate.
        assertEquals("Station online" + newline + "Listeners: 0 (0 unique)" + newline + "Peak listeners: 0"
                + newline + "Max listeners: " + StubServer.MAX_LISTENERS + newline + "Bitrate: "
                + StubServer.bitrate() + " kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Tones all day, with a status page.", text(dialog, R.id.description_text));
    }

    @Test
    public void aStationWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        StubServer quiet = StubServer.startWithoutStatusPage(8481);
        try {
            open();
            stationInfo(1);
            Dialog dialog = infoDialog();
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertEquals("Quiet Radio", text(dialog, R.id.title_text));
            assertEquals("A station without a status page.", text(dialog, R.id.description_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // The failed URL is kept on the screen in lastBadHtml.
            assertEquals(QUIET_STATION, screen.lastBadHtml);

            dialog.dismiss();
            ShadowToast.reset();
            // Asking again for the same station skips the fetch: the dialog shows at once, with no
            // progress dialog and no toast.
            stationInfo(1);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            assertFalse(dialog instanceof ProgressDialog);
            assertTrue(dialog.isShowing());
            assertEquals("Quiet Radio", text(dialog, R.id.title_text));
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // Stopped in finally so the fixed port is freed even when an assertion fails.
            quiet.stop();
        }
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stub Radio " + STATION, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheListThroughThePlaylistManager() throws Exception {
        open();
        // Live stations make a list that is not expandable: no refresh item
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        Playlist before = service.getPlaylist();
        // clickMenuItem hands the id straight to the screen without looking in the menu, so the
        // refresh handler runs though the item is absent.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The screen starts the playlist manager as a service; runManager does the system's part
        // with that intent.
        runManager(shadowOf(app).getNextStartedService());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // A new playlist object at index 0 and a saved list file show the rebuilt list reached the
        // service and was saved.
        assertNotSame(before, service.getPlaylist());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(new java.io.File(app.getFilesDir(), "Radio203130_playlist.json").exists());
    }

    @Test
    public void aPlayWaitingForTheListGoesOnWithTheRebuiltList() throws Exception {
        // A PLAY of the second station of this screen's list, which the service doesn't hold yet
        Intent loading = AppTestSupport.playWaitingForList(service, "Radio203130/radio_playlist_411771_451595_203130",
                Radio203130_PlaylistManager.createLoadIntent(app, "Radio203130_playlist.json"));
        open();
        // No saved list: the screen has the manager build it anew, and the PLAY goes on with its stations
        runManager(loading);
        // The second intent is the rebuild started after the failed load; only then does the
        // service hold the list the PLAY names.
        runManager(shadowOf(app).getNextStartedService());
        later(service, 300);
        assertEquals(QUIET_STATION, service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void theStationsTakeTheSavedShuffleMode() throws Exception {
        // The Audio screen saves its shuffle mode where this screen reads it
        AppTestSupport.openFromLauncher("Audio").findViewById(R.id.indicator_shuffle).performClick();
        deliver(service);
        open();
        // With shuffle on, autoplay still starts the first station.
        assertEquals(STATION, service.getCurrentItem().url);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aStreamThatFailsShowsTheError() throws Exception {
        open();
        // No preparation delay and an error 10 ms in, so the failure arrives within the 100 ms
        // stepped below.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        failing.scheduleErrorAtOffset(10, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(QUIET_STATION), failing);
        row(screen, 1).performClick();
        later(service, 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The screen reports the failure in the track title with the station's name.
        assertEquals("Unable to play Quiet Radio", text(screen, R.id.track_title));
    }

    @Test
    public void statusPageFailureCodes() throws Exception {
        // Running AsyncTask work on the calling thread makes execute synchronous, so fetch has its
        // outcome once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer noPage = StubServer.startWithoutStatusPage(0);
        StubServer otherPage = StubServer.startWithoutStatusPage(0);
        // otherPage serves an HTML page that noPage lacks; the task reports -3 for it and -1 when
        // there is none.
        otherPage.put("/7.html", "text/html", "<html><body>It works!</body></html>".getBytes("UTF-8"));
        try {
            assertEquals("-1 " + noPage.streamUrl(), fetch(noPage.streamUrl()));
            assertEquals("-3 " + otherPage.streamUrl(), fetch(otherPage.streamUrl()));
            // The port is read before stopping, so the third fetch targets a port with nothing
            // listening and gets -2.
            int closed = otherPage.port();
            otherPage.stop();
            assertEquals("-2 http://127.0.0.1:" + closed + "/stream", fetch("http://127.0.0.1:" + closed + "/stream"));
        } finally {
            noPage.stop();
        }
    }

    /** The error a status fetch reports, as "code url", followed by an empty result. */
    private static String fetch(String streamUrl) {
        StringBuilder outcome = new StringBuilder();
        new MetadataTask(new MetadataTask.ResultCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                // Every failure must still end with the shared empty info, compared by identity.
                assertTrue(info == ShoutcastInfo.empty());
            }

            @Override
            public void onError(String url, int code) {
                outcome.append(code).append(' ').append(url);
            }
        }).execute(streamUrl);
        // Runs the callbacks posted to the main looper before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.toString();
    }
}

/*
 * Drives the Audio screen, Audio247345, against an AudioService bound through AppTestSupport, with
 * ShadowMediaPlayer reporting every source as 3000 ms long. open launches the screen from the
 * launcher, and deliver then passes the screen's pending work to the service. click, row taps and
 * contextMenu each end with deliver, so the service state is settled before the asserts. The
 * services the screen starts, the playlist manager and SetRingtoneService, are taken from the
 * app's started-service queue and run by hand.
 */
package com.mivorio.dev451595.app411771;

import static com.mivorio.dev451595.app411771.AppTestSupport.deliver;
import static com.mivorio.dev451595.app411771.AppTestSupport.later;
import static com.mivorio.dev451595.app411771.AppTestSupport.pickContextEntry;
import static com.mivorio.dev451595.app411771.AppTestSupport.row;
import static com.mivorio.dev451595.app411771.AppTestSupport.rowText;
import static com.mivorio.dev451595.app411771.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Audio screen's jobs, with the audio service started and bound as the system does. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio247345 screen;

    @Before
    public void bindService() {
        // Every source lasts 3000 ms with no preparation delay, so time_total reads 0:03 and
        // later(service, 3100) runs past a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = AppTestSupport.bindAudioService();
    }

    @After
    public void resetAsyncTasks() {
        // Resets the AsyncTask shadow so the executor override set in
        // trackInfoShowsTitleAndDescription does not carry into the next test.
        ShadowPausedAsyncTask.reset();
    }

    private void open() throws Exception {
        // deliver runs what the new screen sent the service, such as the first-launch play.
        screen = (Audio247345) AppTestSupport.openFromLauncher("Audio");
        deliver(service);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver(service);
    }

    /** Plays the system's part for the playlist manager: handles the intent on its worker. */
    private void runManager(Intent intent) {
        // Fails the test unless the started service is the playlist manager.
        assertEquals(Audio247345_PlaylistManager.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on the test thread instead of a worker; the idle then delivers
        // anything it posted to the main looper.
        Robolectric.buildService(Audio247345_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextMenu(int position, int group) {
        // pickContextEntry answers false when the row's context menu has no entry in that group.
        if (!pickContextEntry(screen, position, group)) {
            throw new AssertionError("no context entry " + group);
        }
        deliver(service);
    }

    @Test
    public void opensWithTheTracksAndKeepsTheListPosition() throws Exception {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Three tracks, and the third, at position 2, is Tone E.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Tone E", rowText(screen, 2, R.id.row_title));
        // A fresh launch plays the first track
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", service.getCurrentItem().title);

        // Pausing the activity saves listIndex and playerState in the screen's own preferences.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals("Playing", screen.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsProgress() throws Exception {
        open();
        row(screen, 1).performClick();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", rowText(screen, 1, R.id.row_state));
        assertTrue(row(screen, 1).isActivated());
        // later moves the service on 1000 ms, so the elapsed time shows 0:01.
        later(service, 1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        // Opening the screen again while that track plays keeps it playing
        open();
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    @Test
    public void transportButtonsAndSeekBarActOnTheService() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time toggles its visibility; two readings 500 ms apart must
        // differ.
        later(service, 500);
        int first = time.getVisibility();
        later(service, 500);
        assertTrue("elapsed time blinks", first != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // next from Tone A at index 0 gives Tone C at index 1, and prev goes back.
        click(R.id.next);
        assertEquals("Tone C", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; the service seeks to 2000 ms and the display shows
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleSetWhatPlaysWhenATrackEnds() throws Exception {
        open();
        // The first tap repeats the current track, so after 3100 ms, past its 3000 ms end, Tone A
        // is still current.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        later(service, 3100);
        assertEquals("Tone A", service.getCurrentItem().title);

        // The second tap repeats all tracks, and shuffle is then turned on.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        // The next track is the entry after the current index in shuffleOrder; with shuffleOrder
        // [2, 0, 1] and current index 0, the expected index is 1.
        int expected = playlist.shuffleOrder.get(playlist.shuffleOrder.indexOf(playlist.getCurrentIndex()) + 1);
        later(service, 3100);
        assertEquals(expected, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The repeat and playlist modes are kept in the preference file with the AudioActivity
        // name.
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev451595.app411771.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void aPlayWaitingForTheListGoesOnWithTheRebuiltList() throws Exception {
        // A PLAY of the second tone of this screen's list, which the service doesn't hold yet
        Intent loading = AppTestSupport.playWaitingForList(service, "Audio247345/playlist_411771_451595_247345",
                Audio247345_PlaylistManager.buildLoadIntent(app, "Audio247345_playlist.json"));
        open();
        // No saved list: the screen has the manager build it anew, and the PLAY goes on with its tracks
        runManager(loading);
        // Running the load starts the manager a second time; that start is run too, after which
        // the waiting PLAY plays Tone C.
        runManager(shadowOf(app).getNextStartedService());
        deliver(service);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shareSendsTheCurrentTrack() throws Exception {
        open();
        // The share item sends ACTION_SEND with text naming the current track.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        // AsyncTasks run at once on the calling thread, so the info dialog is filled before it is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        // Group 6 on the third row opens its info dialog; shoutcast_text stays hidden for this
        // track.
        contextMenu(2, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertEquals("One second of E (659 Hz).",
                text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuSetsTheNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // The write-settings op is set to errored, so the screen must first send the user to the
        // system's write-settings screen.
        android.app.AppOpsManager appOps = app.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        contextMenu(1, 2);
        // First the system's write-settings screen, then the storage permission
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the screen start the settings activity for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, as if the user granted it;
        // onActivityResult then makes the screen request storage permission.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result lets the screen start SetRingtoneService, which is run here on the
        // test thread.
        screen.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tone C is now the notification sound", ShadowToast.getTextOfLatestToast());
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound now resolves to content of the expected byte length, read
        // through the content resolver.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void notificationShowsTheTrackAndReopensWithoutPlaying() throws Exception {
        open();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification has four actions, and sending the second one pauses playback.
        assertEquals(4, notification.actions.length);
        notification.actions[1].actionIntent.send();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // The content intent reopens this screen with fromNotification set.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio247345.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Playback is stopped first, so a reopen that played would show up as a start other than
        // ACTION_START, which the loop below rejects.
        click(R.id.stop);
        Robolectric.buildActivity(Audio247345.class, reopen).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            assertEquals(AudioService.ACTION_START, started.getAction());
        }
    }

    @Test
    public void aTrackThatFailsShowsTheError() throws Exception {
        open();
        // The provider is changed after open, so only the track tapped next fails, with an error
        // 10 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        row(screen, 2).performClick();
        // 100 ms is past the error: the service has stopped and the title reads "Unable to play"
        // with the track name.
        later(service, 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Tone E", text(screen, R.id.track_title));
    }
}

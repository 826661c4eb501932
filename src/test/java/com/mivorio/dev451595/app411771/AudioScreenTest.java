package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void resetAsyncTasks() {
        ShadowPausedAsyncTask.reset();
    }

    private void open() throws Exception {
        screen = (Audio247345) AppTestSupport.openFromLauncher("Audio");
        deliver();
    }

    /** Plays the system's part: hands each started intent to the audio service. */
    private void deliver() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).peekNextStartedService();
            if (started == null || !AudioService.class.getName().equals(started.getComponent().getClassName())) {
                return;
            }
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView.ViewHolder holder(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        return holder(position).itemView;
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextMenu(int position, int group) {
        List<MenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((View.OnCreateContextMenuListener) holder(position)).onCreateContextMenu(menu, row(position), null);
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                deliver();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    @Test
    public void opensWithTheTracksAndKeepsTheListPosition() throws Exception {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // A fresh launch plays the first track
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", service.getCurrentItem().title);

        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals("Playing", screen.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsProgress() throws Exception {
        open();
        row(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
        assertTrue(row(1).isActivated());
        later(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportButtonsAndSeekBarActOnTheService() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        later(500);
        int first = time.getVisibility();
        later(500);
        assertTrue("elapsed time blinks", first != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Tone C", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleSetWhatPlaysWhenATrackEnds() throws Exception {
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        later(3100);
        assertEquals("Tone A", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        int expected = playlist.shuffleOrder.get(playlist.shuffleOrder.indexOf(playlist.getCurrentIndex()) + 1);
        later(3100);
        assertEquals(expected, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev451595.app411771.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsTheCurrentTrack() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        contextMenu(2, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second of E (659 Hz).",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuSetsTheNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        android.app.AppOpsManager appOps = app.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        contextMenu(1, 2);
        // First the system's write-settings screen, then the storage permission
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tone C is now the notification sound", ShadowToast.getTextOfLatestToast());
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void notificationShowsTheTrackAndReopensWithoutPlaying() throws Exception {
        open();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(4, notification.actions.length);
        notification.actions[1].actionIntent.send();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio247345.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        row(2).performClick();
        later(100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Tone E", text(R.id.track_title));
    }
}

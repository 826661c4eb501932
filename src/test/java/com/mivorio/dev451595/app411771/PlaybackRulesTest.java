/*
 * Checks the rules the players depend on, without any screens: Playlist order under the repeat and
 * shuffle modes, AudioService stopping on completion and its state names, TimeFormatter,
 * ShoutcastInfo's parse, and the playlist manager's save, load and staleness rules. Playlists are
 * built in memory from asset items and stepped with advance; a helper collects the indices it
 * returns. The manager test calls onHandleIntent directly and then idles the main looper, so
 * LocalBroadcastManager's posted broadcasts reach the test's receiver. Each outcome is read from
 * the suffix of the last broadcast's action. Between loads the saved playlist file is rewritten to
 * make it look old.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the players rest on: play order, the playlist file's age, times and state names. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Used to register the broadcast receiver and to read and rewrite the saved playlist file in
     * app-private storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Items are named t0.wav/T0, t1.wav/T1 and so on, so each index maps to a known item; only the
     * count and order matter.
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, AudioItem.StreamType.ASSET));
        }
        return playlist;
    }

    /**
     * Simulates times tracks ending in a row. Each AUTOMATIC advance moves the playlist and
     * returns the new current index, which the traces below show as -1 when playback runs past the
     * end.
     */
    private static List<Integer> ended(Playlist playlist, int times) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            order.add(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        }
        return order;
    }

    @Test
    public void repeatModesDecideWhatFollowsAnEndedTrack() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(1);
        // Repeat OFF from index 1 of 3: the first step goes 1→2. Running past the end then gives
        // -1, and a further call gives -1 again instead of restarting.
        assertEquals(Arrays.asList(2, -1, -1), ended(playlist, 3));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Switching to ALL_TRACKS after that -1, ended tracks go 0, 1, 2 and then wrap to 0.
        assertEquals(Arrays.asList(0, 1, 2, 0), ended(playlist, 4));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current index, 0, every time.
        assertEquals(Arrays.asList(0, 0), ended(playlist, 2));
        // A manual step wraps round whatever the repeat mode, and so does previous
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // A MANUAL step from the last index, 2 of 3, wraps to 0 even with repeat OFF; previous
        // from 0 wraps back to 2.
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleFollowsTheShuffledOrderFromTheCurrentTrack() {
        Playlist playlist = playlist(5);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // reshuffle puts the current index, 3, at position 0 of shuffleOrder.
        playlist.reshuffle();
        assertEquals(Integer.valueOf(3), playlist.shuffleOrder.get(0));
        // Ending five tracks walks shuffleOrder positions 1 to 4, then ALL_TRACKS wraps to
        // position 0, the original track. For example, the order [3,0,4,1,2] yields 0,4,1,2,3.
        List<Integer> expected = new ArrayList<>(playlist.shuffleOrder.subList(1, 5));
        expected.add(3);
        assertEquals(expected, ended(playlist, 5));
    }

    @Test
    public void serviceStopsAfterATrackWhenItMayNotAdvance() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(0);
        service.setPlaylist(playlist);
        // With auto-advance off, finishing a track stops the service and leaves the current index
        // on the track that ended.
        service.setAutoAdvance(false);
        service.onCompletion(null);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void stateNamesAreTheOnesScreensReadBack() {
        List<String> names = new ArrayList<>();
        for (AudioService.PlaybackState state : AudioService.PlaybackState.values()) {
            names.add(state.name());
        }
        // The order and spelling here are fixed, since screens read these names back. Renaming or
        // reordering a constant breaks this test.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), names);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // Negative times clamp to 0:00. Milliseconds are truncated, not rounded, so 59,999 ms
        // shows 0:59, and 61,000 ms shows 1:01 with the seconds zero-padded. 3,723,000 ms is 1 h 2
        // min 3 s, so the hours appear and the minutes are padded: 1:02:03.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }

    @Test
    public void stationStatusPageIsParsed() {
        // The body holds comma-separated fields: the 1st is current listeners (3), the 2nd is
        // status (1), the 6th is bitrate (128). Everything from the 7th field on is the song
        // title, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,100,2,128,Artist - Song, Live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        // A body without those fields parses to null, not to an empty info.
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
    }

    /**
     * Every broadcast the receiver gets during the manager test, in arrival order; lastBroadcast
     * reads the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Builds the manager's intent by hand: the action from the given suffix, a fixed file name,
     * the age limit, the resource arrays to expand from, and saving after expanding.
     * onHandleIntent then runs on the test's own thread.
     */
    private void manager(Audio247345_PlaylistManager manager, String action, long maxAge) {
        Intent intent = new Intent("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.action." + action);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Audio247345_playlist.json");
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID", R.array.Audio247345_track_files);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio247345_track_titles);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio247345_track_descriptions);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio247345_track_types);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(intent);
        // LocalBroadcastManager posts its broadcasts to the main looper, so idling the looper
        // delivers them before the caller reads broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps what follows the last dot; for example, an action ending in
        // broadcast.PLAYLIST_SAVED yields PLAYLIST_SAVED. This throws if nothing has been received
        // yet.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void managerExpandsSavesAndLoadsTheListUntilItIsADayOld() throws Exception {
        IntentFilter filter = new IntentFilter();
        // The default category is added so that intents carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio247345_PlaylistManager manager = Robolectric.buildService(Audio247345_PlaylistManager.class).create().get();
        // No saved file exists yet, so the first LOAD fails.
        manager(manager, "LOAD", 86_400_000L);
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // An empty playlist with an id and title is made current. EXPAND fills it from the
        // resource arrays, and because saving was requested the last broadcast is the save.
        Audio247345_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio247345/list", "Audio").build());
        manager(manager, "EXPAND", 0);
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(3, Audio247345_PlaylistManager.getCurrentPlaylist().size());

        Audio247345_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the current playlist forces LOAD to read back the file just saved. The title,
        // folder and owner class checked next all come from that file.
        manager(manager, "LOAD", 86_400_000L);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Audio247345_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone C", loaded.getItem(1).title);
        assertEquals("Audio247345", loaded.audioFolder);
        assertEquals(Audio247345.class.getName(), loaded.ownerClassName);

        // Saved two days ago: stale for a one-day limit, still fine with no limit
        JSONObject file = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("Audio247345_playlist.json").toPath()), "UTF-8"));
        // savedAt is in epoch milliseconds. Two days old is past the 86,400,000 ms (one day) limit
        // used next.
        file.put("savedAt", System.currentTimeMillis() - 2 * 86_400_000L);
        try (FileOutputStream out = app.openFileOutput("Audio247345_playlist.json", Context.MODE_PRIVATE)) {
            out.write(file.toString().getBytes("UTF-8"));
        }
        manager(manager, "LOAD", 86_400_000L);
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The STATUS extra gives the reason the load failed.
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1)
                .getStringExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS"));
        // A max age of 0 turns off the age check, so the same two-day-old file loads.
        manager(manager, "LOAD", 0);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
    }
}

/*
 * Plays one playlist at a time. onStartCommand turns action intents into play, pause, stop and
 * skip calls. startTrack builds a fresh MediaPlayer for each track and prepares it asynchronously,
 * and onPrepared, onCompletion and onError drive the rest. Every state change goes through
 * setState, which mirrors the state into the playlist, broadcasts it and redraws the notification.
 * A PLAY for a playlist not in hand is parked until the static hooks deliver that playlist on the
 * main thread.
 */
package com.mivorio.dev451595.app411771;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a Playlist with MediaPlayer: assets, local files, remote files and live
 * streams. Screens start it with the actions below and bind to it (AudioBinder) to read its state;
 * it tells them about changes with local broadcasts and shows a notification with its controls
 * while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev451595.app411771.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";

    /** The service that is running, for the playlist managers' hooks. */
    private static AudioService running;

    /** Who handed over the playlist: 0 audio, 2 podcast, 3 radio. */
    public int playerType;

    private final AudioBinder<AudioService> binder = new AudioBinder<AudioService>(this);
    /**
     * Runs on the main looper, so the static hooks change playback on the main thread whatever
     * thread the manager calls them from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean autoAdvance = true;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. getPosition, getDuration and seekTo check
     * it before touching the player.
     */
    private boolean prepared;
    /**
     * onPrepared seeks only for values above 0, so -1 and 0 both start from the beginning.
     */
    private int seekOnPrepared = -1;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /** The track in hand plays from its complete copy in the audio cache. */
    private boolean fromCache;
    /**
     * A PLAY parked until its playlist arrives; null means nothing is waiting. The index and seek
     * are kept as the intent gave them, with -1 meaning the current track and no seek.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private int pendingSeek = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // playerType changes only when the intent carries the extra; otherwise the last value
        // stays.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: with playlist "A" in hand, a PLAY for "B" that carries a load intent is
            // parked. A PLAY for "A", or one without a load intent, plays from the current
            // playlist at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this list: have the manager load it, and play when onPlaylistLoaded brings it
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so a later load of that id won't
                    // start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // startTrack stops playback when the playlist has no item at the returned index.
                startTrack(playlist.advance(Playlist.AdvanceMode.MANUAL), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous(), -1);
            }
        }
        // Not sticky: if the process is killed, the service isn't recreated until the next intent
        // arrives.
        return START_NOT_STICKY;
    }

    /** The manager has loaded a list from its file; a PLAY that waited for it goes on now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            // The id check runs on the main thread against whatever request is pending then, so a
            // list that is stale or unrelated is ignored.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    /** The manager has expanded a list anew; a PLAY that waited for it goes on with the expanded tracks. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Matches the same way as onPlaylistLoaded. Whichever hook first brings the
                    // awaited id uses up the request.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(expanded);
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list gets the current state at once, since setState would only update it on
            // the next change.
            playlist.playerState = state;
        }
    }

    /** Whether an ended track is followed by the next one when repeat is off. */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, in line with the notification, which shows Pause during
        // preparation.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from a server rather than from the device. */
    public boolean isStreaming() {
        // A remote track that plays from its cached copy is not streaming.
        return currentItem != null && currentItem.isRemote() && !fromCache && !isStopped();
    }

    public boolean hasTrack() {
        return currentItem != null && !isStopped();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track in hand, "" when stopped. */
    public String getTrackTitle() {
        if (!hasTrack()) {
            return "";
        }
        // Falls back to the URL when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** Milliseconds into the track, -1 when none is prepared. */
    public int getPosition() {
        // The player is non-null whenever prepared is true, because releasePlayer clears prepared
        // before it drops the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested milliseconds and the track URL. The seek itself
            // completes asynchronously in MediaPlayer.
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            intent.putExtra(EXTRA_FILE, currentItem.url);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays the track at index (-1: the current one); a paused track resumes. */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the current index, or 0 when the playlist has no current index yet (below
            // 0).
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only when paused on that very index with the same item. Example: paused on track
        // 2, PLAY for 2 resumes in place, while PLAY for 3, or a different item now at 2, starts
        // anew.
        if (state == PlaybackState.Paused && playlist.isCurrent(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (seekTo >= 0) {
                // Here a seek to 0 is honoured, unlike in onPrepared.
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index, seekTo);
        }
    }

    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // Each track gets a fresh player. The old one is released first, which also clears
        // prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Reset before the source is chosen, so an asset or a failed lookup never inherits the
        // last track's cache flag.
        fromCache = false;
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track and title broadcasts go out before the source is set, so screens update even
        // when opening fails.
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                // Asset URLs are relative to the playlist's audio folder when there is one: folder
                // "music" and url "a.mp3" open "music/a.mp3".
                String path = playlist.audioFolder != null && playlist.audioFolder.length() > 0
                        ? playlist.audioFolder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloadable item with a complete cached file plays from that file. Any other
                // item plays from its url, which for a local file is its path.
                String cached = getCachedFile(item);
                fromCache = cached != null;
                player.setDataSource(fromCache ? cached : item.url);
            }
            // prepareAsync returns at once, and onPrepared or onError reports later. The state
            // stays Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (Exception e) {
            // Any failure while opening the source, such as a missing asset, stops playback and
            // broadcasts an error.
            fail();
        }
    }

    private void pause() {
        // Pausing while the state is Preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared first, so no getter reaches the player once it has been released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The track can't be played: stop and tell the screens why. */
    private void fail() {
        // The message names the track's title, or "" when there is no track.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive offsets seek; -1 (no seek) and 0 play from the start.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = -1;
        // With auto-advance off and repeat OFF, a finished track stops. Any repeat mode still asks
        // the playlist, and a -1 from advance stops playback.
        if (playlist != null && (autoAdvance || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            next = playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        if (next == -1) {
            stop();
        } else {
            startTrack(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            // The item is attached as a Parcelable, so receivers get its full details.
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    /** While a track is in hand: its title, state and controls; tapping reopens the owner screen. */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (state == PlaybackState.Stopped) {
            // Stopped removes the notification together with the foreground status.
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later require a channel. Creating one that already exists changes
            // nothing, so this runs on every update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.status_paused
                        : state == PlaybackState.Preparing ? R.string.state_preparing : R.string.status_playing))
                .setOngoing(state != PlaybackState.Paused)
                .addAction(0, getString(R.string.action_previous), serviceIntent(ACTION_PREVIOUS));
        // The middle button toggles: Play while paused, Pause otherwise.
        if (state == PlaybackState.Paused) {
            builder.addAction(0, getString(R.string.audio_context_menu_play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(0, getString(R.string.audio_context_menu_pause), serviceIntent(ACTION_PAUSE));
        }
        builder.addAction(0, getString(R.string.action_next), serviceIntent(ACTION_NEXT))
                .addAction(0, getString(R.string.audio_context_menu_stop), serviceIntent(ACTION_STOP));
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Distinct request codes keep these PendingIntents from matching one another.
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0));
        }
        // Called on every update, which also refreshes the shown notification.
        startForeground(R.id.audio_playback_notification, builder.build());
        if (state == PlaybackState.Paused) {
            // When paused, the service leaves the foreground but keeps the notification (false).
            // The earlier setOngoing(false) lets the user dismiss it.
            stopForeground(false);
        }
    }

    private PendingIntent serviceIntent(String action) {
        // Each button sends its action back to onStartCommand. A PLAY sent from here has no track
        // index, so play() takes the current track and resumes it if paused.
        return PendingIntent.getService(this, RequestCodes.next(), new Intent(action, null, this, AudioService.class), 0);
    }

    /** The path of the item's complete copy in the shared audio cache index, or null. */
    private static String getCachedFile(AudioItem item) {
        // Looks only in the "audio_cache.dat" index registered with AudioCacheService; a null map
        // means there is no cache to use.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isDownloadable() && map != null && map.isCached(item.url)) {
            String path = map.getFilePath(item.url);
            // An entry whose file is gone falls back to playing the URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }
}

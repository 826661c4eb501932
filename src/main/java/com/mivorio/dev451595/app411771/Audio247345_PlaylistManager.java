/*
 * Runs playlist work on a background thread: it loads a playlist file, rebuilds the current
 * playlist from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. Load, expand and save requests are queued and handled one at a time in
 * onHandleIntent, while a cancel request is acted on at once in onStartCommand on the main thread.
 * That method sets a flag and cancels whichever loader or builder is active. The current playlist
 * sits in a static field that expand and save read and that load and expand replace. Each status
 * change is also written to shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context without a service instance.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a
 * background thread.
 */
public class Audio247345_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix returns it to
     * callers outside the class.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev451595.app411771.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_FILENAME = "com.mivorio.dev451595.app411771.Audio247345.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives one service instance; an IntentService stops itself once
     * its queue is empty, and the next instance reads the same value.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read this copy rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //region Static methods
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it works when no service is running; after a finished or
     * failed run the last stored status, such as FRESH, makes this false.
     */
    static boolean isLoading(ContextWrapper context) {
        switch (readStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * EXPANDING counts as saving too, because an expand request ends in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set and the filename is not empty.
     */
    static boolean isSaving(ContextWrapper context) {
        switch (readStatus(context)) {
            case EXPANDING:
            case SAVING:
                return true;
            default:
                return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    //endregion

    //region Package visible static methods
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, whose check requires
     * maxAgeMillis > 0, so a file of any age is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio247345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    //endregion

    public Audio247345_PlaylistManager() {
        super("Audio247345_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left running; otherwise an active load or save
        // is marked CANCELLED before the service goes away.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status is set before the filename is checked, so readers briefly see LOADING
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING without touching the loader; with
                // null, the error broadcast carries no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the flag set in onStartCommand, the loader's own
                    // state, or an expander left over from an earlier expand request. It wins over
                    // the result, so a playlist read just before the cancel is neither stored as
                    // current nor announced as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the fact that the playlist has been loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast the fact that the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = getCurrentPlaylist();
                if(toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String toExpandId = toExpand.id;
                    Resources resources = null;
                    String[] tracks = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // A missing resource id extra reads as 0; each id is passed straight to
                    // getStringArray below.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the filename is not empty; a
                    // null filename still passes this test and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resource is read, so a cancel that
                    // arrived during an earlier request stops this one with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if ((toExpand != null)
                            && ((resources = getResources()) != null)
                            && ((expander = new Playlist.Builder(toExpand.id, toExpand.title)) != null)) {
                        // The condition above stores the new Builder in the volatile expander
                        // field, which lets onStartCommand cancel it while the tracks are being
                        // added.
                        tracks = resources.getStringArray(filesResourceId);
                        titles = resources.getStringArray(titlesResourceId);
                        descriptions = resources.getStringArray(descriptionsResourceId);
                        trackTypes = resources.getStringArray(trackTypesResourceId);
                        Playlist.Builder builder = expander;
                        // The builder constructor takes only id and title, so album art, its size
                        // and the author are copied over from the source playlist here.
                        builder.albumArt = toExpand.albumArt;
                        builder.albumArtHeight = toExpand.albumArtHeight;
                        builder.albumArtWidth = toExpand.albumArtWidth;
                        builder.author = toExpand.author;
                        playlist = builder
                                .addTracks(tracks, titles, descriptions, trackTypes)
                                .build();
                    }

                    // check to see if the expansion was canceled; if so, broadcast the event and exit
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is tested after build, so a cancel during addTracks gives
                        // CANCELLED_EXPANDING even when build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast is sent and
                        // before any save starts.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the fact that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and moves status on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        //  broadcast the fact that the playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, toExpandId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none is set or the filename extra is
                // missing or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Rejects a null playlist or a null or empty filename, then writes through a new
     * PlaylistLoader and broadcasts SAVED with the filename. Keeping the loader in the field lets
     * onDestroy see it, but onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) return;
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                // Only IOException is caught here; it becomes ERROR_SAVING plus an error broadcast
                // naming the file.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller goes on to
     * send its broadcast. Every call comes from the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * With no stored status this returns UNKNOWN; otherwise the stored name, always written by
     * setStatus from an enum constant, is turned back into the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if(preferences == null || ! preferences.contains(PREFERENCES_STATUS_KEY)) return status;
        status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus last set, so each caller sets the error status
        // first, as every call in this class does.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The start time is taken before reading, and age is start time minus the file's stored
     * timestamp. With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier is
     * STALE and no playlist is returned. A stamp in the future gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without a status change, leaving LOADING
                // for the caller to see.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillis = timeStamp - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                // The flag is read in onHandleIntent after a load finishes and before an expand
                // starts.
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy repeating the cancellation
                // for any loader or builder still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

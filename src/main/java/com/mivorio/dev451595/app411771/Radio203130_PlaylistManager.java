/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so the static query methods can read it from
 * any context without a service instance. The static currentPlaylist is shared state: a load or
 * expand replaces it, and expand and save read it as their input. A cancel request is handled in
 * onStartCommand on the main thread. It sets flags and cancels the active loader or builder that
 * the worker thread checks.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results as local broadcasts.
 */
public class Radio203130_PlaylistManager extends IntentService {
    /**
     * action prefix
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev451595.app411771.PlaylistManager.extra.";
    /**
     * Preferences file that holds the last status, read back by readStatus through any
     * ContextWrapper.
     */
    private final static String PREFS_NAME = "com.mivorio.dev451595.app411771.Radio203130.PlaylistManager";
    /**
     * current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the enum name and readStatus parses it back.
     */
    private final static String PARAMNAME_STATUS = "STATUS";

    /**
     * Each broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get it.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the load, save
     * or expand in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance; it is the source playlist for ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio203130_PlaylistManager() {
        super("Radio203130_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio203130_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when loading succeeds and the file's timestamp is within
     * maxAgeMillis. It returns null on cancel, failure, a stale file or an exception. On cancel or
     * failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // Taken before load so the age is measured from the start of the request, not from
            // when reading finished.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return result;
            }
            final long age = now - playlistLoader.timestamp;
            // Example: with a 1000 ms limit, a file stamped 400 ms ago is FRESH and one stamped
            // 1500 ms ago is STALE. A timestamp in the future gives a negative age and counts as
            // STALE unless the limit is 0 or less.
            if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                result = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is only told about fresh playlists; a stale result is dropped.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Writes the playlist through a loader and broadcasts BROADCAST_PLAYLIST_SAVED with the
     * filename. Every other path ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PARAMNAME_STATUS, status.name());
        editor.commit();
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this to report
     * the right error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * These helpers read the persisted status, not a live service, so they can be called from
     * activities at any time.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the preferences are unavailable or no status has been stored yet.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return status;
        }
        if (sharedPreferences.contains(PARAMNAME_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PARAMNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is deliberately left to finish. Only loads, or loader saves while the
        // status is not SAVING, are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        // Resource ids default to 0 and are only read in the expand branch.
        int titlesResId = 0, filesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
        String filename;
        boolean saveAfterExpanding;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Filename for which to load the playlist.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing the limit is 86400000 ms (24 hours); createLoadIntent always
            // supplies 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation takes priority over the result. The service flag, the loader and a
            // builder still held from an earlier expand are each checked, and any of them reports
            // CANCELLED_LOADING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlistLoader != null && playlistLoader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // The not-loaded broadcast carries the status left by loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                if (playlist == null) {
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } else {
                    if (playlist != null) {
                        final Intent playlistLoadedBroadcastIntent = new Intent();
                        playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist;
            // Snapshot of the static, so a concurrent setCurrentPlaylist cannot change the source
            // halfway through.
            final Playlist existingPlaylist = currentPlaylist;
            String existingId;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                existingId = existingPlaylist.id;
            }
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving even when the boolean extra is true.
            saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                return;
            } else if (existingPlaylist == null) {
                playlist = null;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // The new builder keeps the existing id and title, and the lines below copy
                    // the other metadata before the tracks from the four string-array resources
                    // are added.
                    playlistExpander = new Playlist.Builder(existingPlaylist.id, existingPlaylist.title);
                    if (playlistExpander == null) {
                        playlist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.author = existingPlaylist.author;
                        playlistExpander.description = existingPlaylist.description;
                        playlistExpander.imageUrl = existingPlaylist.imageUrl;
                        playlistExpander.link = existingPlaylist.link;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives while the builder runs outranks a built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent playlistExpandedBroadcastIntent = new Intent();
                    playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist before broadcasting, as in the load branch.
                    currentPlaylist = playlist;
                    playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                }
                // Saving happens only after the expanded broadcast, so listeners learn of the
                // expansion first, and a save failure is reported separately.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the shared playlist to the filename in the intent; savePlaylist handles a null
            // playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time. A cancel is therefore acted on here,
        // before queuing; otherwise it would wait behind the job it is meant to stop. The intent
        // is still queued by super, but onHandleIntent has no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service, which also triggers the cancellation checks in onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

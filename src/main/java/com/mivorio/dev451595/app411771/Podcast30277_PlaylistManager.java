/*
 * Runs playlist work (load from storage, expand with tracks from resources, save to storage) on
 * the IntentService worker thread, one queued intent at a time, and reports each outcome as a
 * local broadcast. The last loaded or expanded playlist is kept in a static field, which expanding
 * and saving read and other components reach through static accessors. Every status change is
 * written to private shared preferences, so static helpers can answer "is it
 * loading/saving/expanding" from any context. Cancellation arrives through onStartCommand on the
 * main thread and sets flags that the worker checks after each long step.
 */
package com.mivorio.dev451595.app411771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30277_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev451595.app411771.Podcast30277.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev451595.app411771.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

	// Extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The value is in milliseconds; zero turns the age check off, and a load intent without this
	 * extra defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Shared prefs
	public static final String SHARED_PREFS = "com.mivorio.dev451595.app411771.Podcast30277.PlaylistManager";
	/**
	 * Holds the enum constant's name, which getStatus turns back into a PlaylistStatus with
	 * valueOf.
	 */
	public static final String PREF_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expand, read by expand and save, and can also be set from outside through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. It is never reset, so once a cancel arrives, every later intent
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder of the operation in progress are kept in fields so that cancel and
	 * onDestroy can reach them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder builder;

	public Podcast30277_PlaylistManager()
	{
		super("Podcast30277_PlaylistManager");
	}

	/**
	 * A max age of zero makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30277_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage if its age is less than a supplied maximum age
	 *
	 * @param filename		 The filename containing the playlist
	 * @param maxAgeMillisecs The maximum age of the playlist, in millisecs. If the playlist's age exceeds
	 *                        this value null will be returned. using a value of zero will ignore the max age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long dateNow = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null here without changing status; onHandleIntent then tells a cancel
				// apart from a failure by asking the loader.
				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}

				long ageInMillisecs = dateNow - loader.timestamp;

				// A negative age, meaning the stored timestamp is in the future, also counts as
				// stale. Example: a max age of 86,400,000 (one day) and an age of 90,000,000 gives
				// STALE; an age of 3,600,000 gives a fresh playlist.
				if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// The audio service is told about the new playlist before onHandleIntent
					// stores it as current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader built from the playlist and reports SAVED with the filename, or
	 * ERROR_SAVING via broadcastError for a null playlist, a null or empty filename, or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader's state alone.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a static getStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status set just before, plus whichever of filename and playlist id is non-null, so
	 * receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Expanding also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still loading gets marked cancelled; during SAVING it is left as it is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored playlist older than one day is treated as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after the load so that a cancel arriving mid-load is reported as
			// CANCELLED_LOADING rather than as loaded or not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				// Broadcast that the playlist has been loaded
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Builds a new playlist with the current playlist's id, title and metadata, plus
			// tracks from four string-array resources whose ids come in as extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currentPlaylist = Podcast30277_PlaylistManager.currentPlaylist;

			if (currentPlaylist != null)
			{
				String playlistId = currentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here; a missing (null) filename with the
				// flag set still reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						// Stored in the field before building so that a cancel on the main thread
						// can stop this builder.
						builder = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);

						if (builder != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.author = currentPlaylist.author;
							builder.description = currentPlaylist.description;
							builder.imageUrl = currentPlaylist.imageUrl;
							builder.link = currentPlaylist.link;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that reached the builder while it was adding tracks or
				// building.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// Broadcast that the playlist has been expanded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE intent
						// saves the expanded version.
						Podcast30277_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the expanded broadcast; the status then moves from EXPANDED to
					// SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if nothing was loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// even while the worker is busy with an earlier intent. The cancel intent is still passed
		// on to super, and onHandleIntent ignores it later.
		if (intent == null)
		{
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();

		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (builder != null)
			{
				builder.cancel();
			}

			// Asks the service to stop, which leads to onDestroy once it is no longer started.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

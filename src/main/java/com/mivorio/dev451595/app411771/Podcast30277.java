/*
 * Shows a podcast episode list backed by a Playlist and lets the user play, stream, download,
 * rewind, delete and share episodes through AudioService and AudioCacheService. The list is either
 * built at once from resource arrays or, when those arrays are expandable, loaded or expanded by
 * Podcast30277_PlaylistManager. The manager answers through local broadcasts, which
 * PlaylistManagerReceiver turns into a new list, a service sync and a refilled adapter. Once the
 * services connect, CacheSyncTask reconciles each item's cache record with the files on disk and
 * with what the player is doing, then redraws the rows. Setting an episode as a ringtone,
 * notification or alarm sound passes a write-settings check and a storage permission request,
 * carried between callbacks by pendingRequestCode and pendingItemIndex, while track info dialogs
 * are filled by metadata tasks whose listeners set the trackInfo fields.
 */
package com.mivorio.dev451595.app411771;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast episode list. The activity binds to AudioService and AudioCacheService in onStart and
 * unbinds in onStop. For the same span it follows both services and the playlist manager through
 * local broadcasts. Whether the player is on this activity's list is always decided by
 * playlist.isSamePlaylist on the service's list.
 */
public class Podcast30277 extends MivorioActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener,
		BasePlaylistAdapter.ItemClickListener,
		BasePlaylistAdapter.ItemContextListener
{
	/**
	 * Static, so one value serves every instance. When false, the context menu leaves out download
	 * and download-and-play, while the cancel-download and stream entries still follow their own
	 * checks.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Shared helper that isParentReachable asks whether the material theme is active.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * These values serve as permission request codes, also kept in pendingRequestCode. That is how
	 * onRequestPermissionsResult maps a grant back to a sound type, so they must stay distinct
	 * from each other and from codes meant for the superclass.
	 */
	private static final int REQUEST_WRITE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult matches it and then resumes the sound request saved in the pending pair.
	 */
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. Every entry's item id holds the episode index, so
	 * onContextItemSelected reads the action from the group and the track from the id. The group
	 * values must stay distinct from each other.
	 */
	private static final int MENUGROUP_RINGTONE_CONTEXT = 1;
	private static final int MENUGROUP_NOTIFICATION_CONTEXT = 2;
	private static final int MENUGROUP_ALARM_CONTEXT = 3;
	private static final int MENUGROUP_SHARE_CONTEXT = 4;
	private static final int MENUGROUP_TRACK_INFO_CONTEXT = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY_CONTEXT = 11;
	private static final int MENUGROUP_DOWNLOAD_CONTEXT = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD_CONTEXT = 13;
	private static final int MENUGROUP_STREAM_CONTEXT = 14;
	private static final int MENUGROUP_PLAY_CONTEXT = 15;
	private static final int MENUGROUP_PAUSE_CONTEXT = 16;
	private static final int MENUGROUP_STOP_CONTEXT = 17;
	private static final int MENUGROUP_REWIND_CONTEXT = 18;
	private static final int MENUGROUP_DELETE_CONTEXT = 19;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Preparing
	 * DIALOG_GETTING_TRACK_INFO starts the fetch whose listener later replaces it with
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate. They bring back the info
	 * dialog text, its scroll offset, a pending fetch, the refresh state and the status line after
	 * recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Prefix shared by the action names sent to Podcast30277_PlaylistManager and the broadcast
	 * names it returns, as filtered in onStart and compared in PlaylistManagerReceiver.
	 */
	private static final String MANAGER_PREFIX = "com.mivorio.dev451595.app411771.Podcast30277.PlaylistManager";
	/**
	 * File the manager loads from, saves to and expands into. createPlayPendingIntent also puts a
	 * load request for it in each play intent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast30277_playlist.json";
	/**
	 * Launch extra holding a track index to start once the list and the service are both ready.
	 * When absent it reads as -1, meaning no auto-play.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindingStarted is set when bindService is issued, and cacheBound when the connection
	 * arrives. onStart checks both so a bind in flight is not repeated, and onStop unbinds if
	 * either is set, then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindingStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Newest sync task. Each startCacheSync replaces it, and onStop cancels only the one held
	 * here.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Text of the info dialog. setTrackInfo or the file info listener fills these, onPrepareDialog
	 * shows them, and onSaveInstanceState keeps them for onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO shows and saved
	 * across recreation. It is cleared when a result arrives, when the asset can't be opened, or
	 * when the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty or absent. hasNewMetadata compares
	 * against it so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays must be expanded by the manager. In that case the list arrives
	 * by broadcast, the refresh action is kept, onStop saves the list and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as the service connection or updateAdapter finds both
	 * the list and the service. It is cleared after that attempt.
	 */
	private boolean playFirstTrack;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending carries a progress request until the refresh menu item exists.
	 * needRefreshAction decides whether onCreateOptionsMenu keeps that item at all. Both are saved
	 * across recreation.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open or about to open. Its OK and cancel handlers clear it,
	 * and onCreate treats a saved true as a restore when it chooses the load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 until onCreate asks ThemeResolver for it. The share fallbacks pass it in to get the
	 * activity title.
	 */
	int activityIndex = -1;
	/**
	 * A value of -1 in both means no sound request is waiting. They are set together when a
	 * request starts, and reset together when it completes, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Created on first use and then reused, so each new shuffle or repeat message replaces the
	 * text of the same toast.
	 */
	private Toast statusToast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is issued for the audio service, and left set. onStart therefore
	 * does not bind again before onStop unbinds and clears it.
	 */
	private boolean audioServiceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean contextShareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility for the blinking time label: true shows the label on the next run, false
	 * hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int initialRotationValue = -1;
	/**
	 * Track to auto-play, taken from the launch intent, or -1 when there is none. Whichever of the
	 * service connection or updateAdapter first finds both the list and the service consumes it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect, the activity adopts the service's list when it is the same playlist, so both
	 * sides share one object and one current track. When the service has no list or an empty one,
	 * this list is handed to it instead. A different non-empty list in the service is left as it
	 * is. Afterwards a cache sync starts, and a pending auto-play or first-track request runs,
	 * since those need the list and the service together.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			audioService = (AudioService)((AudioBinder)binder).serviceReference.get();
			audioServiceBound = true;
			if( playlist != null && audioService != null ) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if( audioPlaylist != null && audioPlaylist.size() != 0 ) {
					if( playlist.isSamePlaylist( audioPlaylist ) ) {
						// Switch to the actual playlist from the service.
						playlist = audioPlaylist;
						// Every play request from this activity uses player type 2. Auto-advance
						// is switched on so the service moves through this list by itself.
						audioService.playerType = 2;
						audioService.setAutoAdvance( true );
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist( audioPlaylist );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					audioService.setAutoAdvance( true );
				}
				// Each connection callback starts its own sync. doInBackground reads the service
				// fields when it runs, so only a run after both connections can compare the cache
				// with playback.
				startCacheSync();
				// An index from the launch intent takes precedence over playFirstTrack. Both
				// requests are cleared so a later reconnect does not play again.
				if( autoPlayTrackIndex >= 0 ) {
					playTrack( autoPlayTrackIndex );
					autoPlayTrackIndex = -1;
					playFirstTrack = false;
				} else if( playFirstTrack ) {
					playTrack( 0 );
					playFirstTrack = false;
				}
			}
			// Initialize the options menu
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			// Only the bound flag drops. audioService keeps its last reference until onDestroy
			// clears it.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache selects audio_cache.dat and gets loadIfNotFound with this screen's
	 * cache file. The adapter receives the cache so rows can show download state, and a sync
	 * starts. A LOADED broadcast for either file name starts another sync later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			audioCacheService = (AudioCacheService)((AudioBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.select( "audio_cache.dat" );
			audioCacheService.loadIfNotFound( "Podcast30277_cache.dat" );
			// Auto-advance is switched back on when the audio service is already connected and
			// holds this playlist.
			if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist())) {
				audioService.setAutoAdvance( true );
			}
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setCacheApi( audioCacheService );
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			// The adapter's cache is cleared here. audioCacheService keeps its reference until
			// onStop nulls it.
			cacheBound = false;
			cacheSource = null;
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setCacheApi( null );
			}
		}
	};

	/**
	 * Each run toggles the elapsed-time label between visible and invisible. It does nothing while
	 * the label has not yet been looked up.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler( new Runnable() {
		@Override
		public void run() {
			if( timeCurrentView != null ) {
				if( blinkOn ) {
					timeCurrentView.setVisibility( View.VISIBLE );
				} else {
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label. It then reposts itself one
	 * second later, but only while the service plays, so a pause or stop ends the loop. A position
	 * of -1 shows 0:00. onStop nulls seekBar, which also ends the loop at its next run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int progress = audioService.getPosition();
					if( progress != -1 ) {
						seekBar.setProgress( progress );
						setTimeText( TimeFormatter.format( progress ));
					} else {
						seekBar.setProgress( progress );
						setTimeText( "0:00" );
					}
					if( audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Builds a PendingIntent that starts AudioService on the given track of this playlist, with
	 * player type 2, the manager prefix and an optional title. It nests a second PendingIntent
	 * asking the manager to load PLAYLIST_FILENAME, which gets its own code from
	 * RequestCodes.next(). Flags are 0, so when a PendingIntent with the same request code and an
	 * equal intent already exists, that one is returned with its old extras. The caller shown
	 * passes a code from RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent( Context context, Playlist playlist, int track, String title, int toRequestCode ) {
		Intent playIntent = new Intent( "com.mivorio.dev451595.app411771.audio.action.PLAY", null, context, AudioService.class );
		playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.TRACK_INDEX", track );
		playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2 );
		if( playlist != null ) {
			playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYLIST_ID", playlist.id );
		}
		playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYLIST_MANAGER_PREFIX", Podcast30277_PlaylistManager.getActionPrefix() );
		if( title != null && !title.isEmpty() ) {
			playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.TITLE", title );
		}
		Intent requestPlaylistIntent = Podcast30277_PlaylistManager.createLoadIntent( context, PLAYLIST_FILENAME );
		playIntent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService( context, RequestCodes.next(), requestPlaylistIntent, 0 ));
		return PendingIntent.getService( context, toRequestCode, playIntent, 0 );
	}

	/**
	 * Builds the share text from the title, a parenthesised part listing whichever of album,
	 * artist and formatted year are non-empty, and the url, all wrapped in listening_to. Example:
	 * title "Ep 5", no album, an artist and a year give "Ep 5 (<artist>, <date>) <url>"; with only
	 * a year the result is "Ep 5 (<date>) <url>". Without a title the url alone is used, and with
	 * neither the empty string goes into listening_to.
	 */
	private String describeTrack( AudioItem item ) {
		String description = "";
		if( item != null ) {
			String track = item.title;
			if( track != null && track.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear ) {
					track += " (";
					// Dates are shown as an abbreviated date with no time of day.
					int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					if( hasAlbum ) {
						track += album;
						if( hasArtist ) {
							track += ", " + artist;
						}
						if( hasYear ) {
							Date date = DateParser.parse( year );
							track += ", " + DateUtils.formatDateTime( this, date.getTime(), flags );
						}
					} else if( hasArtist ) {
						track += artist;
						if( hasYear ) {
							Date date = DateParser.parse( year );
							track += ", " + DateUtils.formatDateTime( this, date.getTime(), flags );
						}
					} else if( hasYear ) {
						Date date = DateParser.parse( year );
						track += DateUtils.formatDateTime( this, date.getTime(), flags );
					}
					track += ")";
				}
				// track starts from a non-empty title here, so a space always separates it from
				// the url.
				if( track.length() > 0 ) {
					track += " ";
				}
				track += item.url;
				description = track;
			} else {
				String fromUri = item.url;
				if( fromUri != null && fromUri.length() > 0 ) {
					description = item.url;
				}
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Stores the request first so every later step can find it: the permission result callback,
	 * the rationale dialog, and the write-settings return in onActivityResult, which calls back
	 * into this method. If storage writes are already granted, the sound is set at once. Otherwise
	 * WRITE_EXTERNAL_STORAGE is requested under requestCode, after an explaining dialog when the
	 * system says a rationale is due, and onRequestPermissionsResult finishes the job.
	 */
	private void setTrackAsSoundWithPermission( int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;

		// Check whether permission has been granted.
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				// Show an explanation, then make the request after the user accepts it.
				String message = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals requestCode here, so the result arrives under the
							// same code.
							ActivityCompat.requestPermissions( Podcast30277.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Cancel and any other button end the request without asking, so nothing
						// is left pending.
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog( message, onClickListener, onCancelListener );
			} else {
				// No explanation needed. Request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode );
			}
		} else {
			// Permission has already been granted
			switch( requestCode ) {
			case REQUEST_WRITE_FOR_RINGTONE:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case REQUEST_WRITE_FOR_NOTIFICATION:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case REQUEST_WRITE_FOR_ALARM:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			// No permission callback will follow on this path, so the pending pair is cleared
			// here.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Clears the task and pending item at once, so a state save made before the post runs stores
	 * no pending fetch. The dialog switch is posted to the main-thread handler, so it runs there
	 * whichever thread the listener called from.
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					setTrackInfo( item, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					hasNewMetadata( item.url );
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to this list. It then stores the mode as REPEAT_MODE in
	 * the preferences file named for SoundBoardActivity, where getRepeatMode reads it back; the
	 * repeat button cycles from that stored value. commit writes synchronously. A non-empty
	 * message appears as a toast, and the options menu passes null to show none.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
		if( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev451595.app411771.SoundBoardActivity", MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 ) {
			if( message != null && message.length() > 0 ) {
				if( statusToast == null ) {
					statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if( statusToast != null ) {
					statusToast.setText( message );
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and, while the service plays it, to the service's list. A null
	 * or empty message, as the options menu passes, shows nothing.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message ) {
		if( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
		}
		if( isPlayingCurrentPlaylist()) {
			audioService.getPlaylist().shuffleMode = shuffleMode;
		}
		if( message != null && message.length() > 0 ) {
			if( statusToast == null ) {
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			statusToast.setText( message );
			statusToast.show();
		}
	}

	/**
	 * Fills the info fields for a live stream. With real stream info, the title gains the current
	 * song after a blank line: "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
	 * The stream section then lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always emptied, so onPrepareDialog hides
	 * those rows.
	 */
	private void setTrackInfo( AudioItem item, ShoutcastInfo info ) {
		String infoText;
		// ShoutcastInfo.empty() is a marker compared by identity. With it or with null, only the
		// item's title is shown and the stream section stays empty.
		if( info != null && info != ShoutcastInfo.empty() ) {
			String newline = System.getProperty( "line.separator" );
			if( info.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A status of 0 reads as offline, and any other value as online.
			infoText = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline
					+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline
					+ getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline
					+ getString( R.string.metadata_max_listeners, info.maxListeners ) + newline
					+ getString( R.string.metadata_bitrate, info.bitrate );
		} else {
			trackInfoTitle = item.title;
			infoText = "";
		}
		trackInfoShoutcast = infoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument.
	 * Leaving by back or by a touch outside goes to onCancelListener.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( android.R.string.ok, onClickListener );
		builder.setNegativeButton( android.R.string.cancel, onClickListener );
		builder.setOnCancelListener( onCancelListener );
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * False without the cache service given or with an empty name, and then the file system is not
	 * touched.
	 */
	private boolean isCachedFileAvailable( AudioCacheService audioCacheService, String fileName ) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getCachePath( fileName )).exists();
	}

	/**
	 * True unless url is null or equals lastBadHtml. Example: after a stream came back empty,
	 * asking for that same url gives false, so onPrepareDialog shows empty info without a new
	 * query. Any other url gives true.
	 */
	private boolean hasNewMetadata( String url ) {
		if( url != null && !url.equals( lastBadHtml )) {
			return true;
		}
		return false;
	}

	/**
	 * Explains in a dialog why write-settings access is needed. OK opens the system screen for
	 * this package under REQUEST_CAN_WRITE_SETTINGS, and onActivityResult resumes with the stored
	 * pair. Cancel or dismissal clears the pair so nothing resumes.
	 */
	private void requestWriteSettings( int requestCode, int itemIndex ) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		final String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:com.mivorio.dev451595.app411771" ));
					startActivityForResult( intent, REQUEST_CAN_WRITE_SETTINGS );
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog( message, onClickListener, onCancelListener );
	}

	// Hands the playlist to the service, keeping the service's current track when it plays the same list.
	private void syncPlaylistWithService( Playlist newPlaylist ) {
		if( audioService != null && newPlaylist != null ) {
			Playlist playerList = audioService.getPlaylist();
			if( playerList != null ) {
				Playlist.prepare();
				// When the service holds a different object for the same playlist, the new list
				// takes over the service's current index. If that index is -1, or no longer names
				// the service's current item, the item is searched for in the new list, first as
				// an item and then by its url. The index is set only when it is valid. A service
				// list for another playlist ends the method without handing anything over.
				if( playerList != playlist ) {
					if( !playerList.isSamePlaylist( newPlaylist )) {
						return;
					}
					int playingIndex = playerList.getCurrentIndex();
					if( playingIndex == -1 || !AudioItem.areSame( playerList.getItem( playingIndex ), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if( playingItem != null ) {
							playingIndex = newPlaylist.indexOf( playingItem );
							if( playingIndex == -1 ) {
								playingIndex = newPlaylist.indexOf( playingItem.url );
							}
						} else {
							playingIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex( playingIndex )) {
						newPlaylist.setCurrentIndex( playingIndex );
					}
				}
				// The new list also takes the service's playback state, which the context menu and
				// saveListPosition read from playerState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * statusText is kept so onSaveInstanceState can restore the message. The view is found lazily,
	 * and found again after playTrack or onStop null the reference.
	 */
	private void setStatusText( String message ) {
		this.statusText = message;
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if( trackTitleView != null ) {
			trackTitleView.setText( message );
		}
	}

	/**
	 * Marks the track current. Then, when the adapter has an item at that index and the service
	 * exists, it gives the service this list and sends a play intent for the index. A saved
	 * position of 0 or more from the cache service goes along as SEEK_TO, so the episode resumes
	 * where it stopped. If the service is not bound yet, the same intent is also used to bind.
	 * Without a service, only the current index changes.
	 */
	private void playTrack( int trackIndex ) {
		if( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null ) {
			item = (AudioItem)adapter.getItem( trackIndex );
		}
		if( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setAutoAdvance( true );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex );
			if( audioCacheService != null ) {
				int seekTo = audioCacheService.getProgress( item.url );
				if( seekTo >= 0 ) {
					intent.putExtra( "com.mivorio.dev451595.app411771.extra.SEEK_TO", seekTo );
				}
			}
			startService( intent );
			// Makes setStatusText look the title view up again.
			trackTitleView = null;

			if( !audioServiceBound ) {
				audioServiceStarting = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a list exists, the index is valid, and the item is
	 * not a live stream; for ringtones only, it also checks that the device has a phone radio.
	 * Each failure shows a toast. Example: on a device reporting PHONE_TYPE_NONE a ringtone is
	 * refused, while notification and alarm sounds go ahead. On success SetRingtoneService gets
	 * the item, the list's audio folder and the type.
	 */
	private void setTrackAsSound( int trackIndex, int ringtoneType ) {
		String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( state )) {
			if( playlist != null ) {
				AudioItem item = null;
				if( playlist.isValidIndex( trackIndex )) {
					item = playlist.getItem( trackIndex );
				}
				if( item != null ) {
					boolean isStream = item.streamType.isLiveStream();
					if( isStream ) {
						String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					} else {
						boolean isMobile = false;
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
						if( telephonyManager != null ) {
							int phoneType = telephonyManager.getPhoneType();
							isMobile = phoneType != TelephonyManager.PHONE_TYPE_NONE;
						}
						if( isMobile || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder );
							intent.putExtra( "com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						} else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int ringtoneType ) {
		int stringId;
		switch( ringtoneType ) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( stringId );
	}

	/**
	 * Lower-cases the literal, so the result is podcast_event.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the list by expanding the resource arrays and to save it to
	 * PLAYLIST_FILENAME afterwards. A list with only id, type, owner and modes set becomes the
	 * manager's current playlist before the intent starts. Refresh progress shows until a
	 * PLAYLIST_EXPANDED or ERROR broadcast stops it. Both refresh and a PLAYLIST_NOT_LOADED
	 * broadcast lead here.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent( MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), Podcast30277_PlaylistManager.class );
		Playlist.Builder builder = new Playlist.Builder( this );
		builder.playlistId = "Podcast30277/podcast_playlist_411771_451595_30277";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev451595.app411771.Podcast30277_Episode";
		Podcast30277_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30277_track_files );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30277_track_titles );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30277_track_descriptions );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30277_track_types );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call. Afterwards it swaps in the current list, plus the
	 * cache when one is bound. The list scrolls to the row saveListPosition stored, or 0 when
	 * none. With a list and a service, a pending auto-play index plays only if the service is
	 * Preparing or is paused on another list, and the request is used up either way.
	 */
	private void updateAdapter() {
		if( recyclerView == null ) {
			return;
		}
		if( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30277 ));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist( playlist );
				if( audioCacheService != null ) {
					adapter.setCacheApi( audioCacheService );
				}
			}
		}
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if( prefs != null ) {
			int desiredPosition = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( desiredPosition );
			}
		}
		if( playlist != null && audioService != null ) {
			if( autoPlayTrackIndex >= 0 ) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				if( audioService.getState() == AudioService.PlaybackState.Preparing || ( audioService.isPaused() && !isPlayingPlaylist )) {
					playTrack( autoPlayTrackIndex );
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a first-track request the method returns here, before playFirstTrack is
				// cleared.
				if( !playFirstTrack ) {
					return;
				}
				boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				if( audioService.getState() == AudioService.PlaybackState.Preparing || ( audioService.isPaused() && !isPlayingPlaylist )) {
					playTrack( 0 );
				}
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Falls back in order to this list's mode, then the service's mode, then SEQUENTIAL. Before
	 * any list exists, as in onCreate, the connected service's mode carries into the new list.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if( shuffleMode == null ) {
			if( playlist != null ) {
				return playlist.shuffleMode;
			}
			if( audioService != null ) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The mode setRepeatMode stored under REPEAT_MODE, OFF until one is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException when the stored text names no RepeatMode.
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev451595.app411771.SoundBoardActivity", MODE_PRIVATE );
		return Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, for
	 * updateAdapter to scroll back to. With a list, playerState and the current index are stored
	 * too.
	 */
	private void saveListPosition() {
		if( layoutManager != null ) {
			// Use the first fully displayed item for scroll accuracy.
			int desiredPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( desiredPosition == -1 ) {
				desiredPosition = 0;
			}
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt( "listIndex", desiredPosition );
					if( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name());
						editor.putInt( "currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Finds the view lazily and does nothing when the layout lacks it.
	 */
	private void setTimeText( String text ) {
		if( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		}
		if( timeCurrentView != null ) {
			timeCurrentView.setText( text );
		}
	}

	/**
	 * True when the service holds a list that isSamePlaylist matches, whether that list is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * Progress can be requested before the menu exists. refreshPending then carries the request
	 * to onCreateOptionsMenu and is also saved across recreation.
	 */
	private void startRefreshProgress() {
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshPending = false;
		} else {
			// The menu isn't ready yet, start the progress once it is.
			refreshPending = true;
		}
	}

	/**
	 * Also clears refreshPending, so a request still waiting for the menu is dropped.
	 */
	private void stopRefreshProgress() {
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshPending = false;
	}

	/**
	 * Each call starts a new task and keeps only the newest one here. AsyncTask.execute uses the
	 * serial executor, so overlapping runs queue rather than run side by side.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if( cacheSyncTask != null ) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * The manager saves its current playlist, so this list is set as that playlist before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( MANAGER_PREFIX + ".action.SAVE", null, this, Podcast30277_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Podcast30277_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * True only with a cache service and a status other than streaming, downloading, downloaded or
	 * playing. NONE, QUEUED, PAUSED and STOPPED therefore all allow streaming.
	 */
	private boolean canStream( String fromUri ) {
		boolean canStream;
		CacheItem.CacheStatus status;
		if( audioCacheService != null
				&& ( status = audioCacheService.getStatus( fromUri )) != CacheItem.CacheStatus.STREAMING
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING ) {
			canStream = true;
		} else {
			canStream = false;
		}
		return canStream;
	}

	/**
	 * Same rule as canStream, with queued in place of streaming.
	 */
	private boolean canDownload( String fromUri ) {
		boolean canDownload;
		CacheItem.CacheStatus status;
		if( audioCacheService != null
				&& ( status = audioCacheService.getStatus( fromUri )) != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING ) {
			canDownload = true;
		} else {
			canDownload = false;
		}
		return canDownload;
	}

	/**
	 * @return true if item fromUri is downloading.
	 */
	private boolean isDownloadingItem( String fromUri ) {
		return audioCacheService != null && audioCacheService.getStatus( fromUri ) == CacheItem.CacheStatus.DOWNLOADING;
	}

	@Override
	public void onItemClick( int episode ) {
		if( episode < 0 ) {
			return;
		}
		Intent intent = new Intent( this, Podcast30277_Episode.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", episode );
		Podcast30277_PlaylistManager.setCurrentPlaylist( playlist );
		AdLoader.showInterstitial( this, new DeferredIntent( this, intent ));
	}

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int episode ) {
		if( playlist != null && playlist.isValidIndex( episode )) {
			final AudioItem item = playlist.getItem( episode );
			if( item != null ) {
				menu.setHeaderTitle( item.title );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if( audioCacheService != null ) {
				if( item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isInCache( item.url )) {
					if( showDownloadOptions ) {
						if( canDownload( item.url )) {
							// Download-and-play is withheld while the item streams, but plain
							// download stays.
							if( audioCacheService.getStatus( item.url ) != CacheItem.CacheStatus.STREAMING ) {
								menu.add( MENUGROUP_DOWNLOAD_AND_PLAY_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_download_and_play );
							}
							menu.add( MENUGROUP_DOWNLOAD_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_download );
						}
					}
					if( isDownloadingItem( item.url )) {
						menu.add( MENUGROUP_CANCEL_DOWNLOAD_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_cancel_download );
					}
					if( canStream( item.url )) {
						menu.add( MENUGROUP_STREAM_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_stream );
					}
					// Pause, stop and seek-based rewind apply only when the service holds this
					// list and this row is its current track.
					boolean isPlayingList = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrent( episode );
					if( isPlayingList && audioService.isPlaying()) {
						menu.add( MENUGROUP_PAUSE_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_pause );
					}
					if( isPlayingList && ( audioService.isPlaying() || audioService.isPaused())) {
						menu.add( MENUGROUP_STOP_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_stop );
						if( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( MENUGROUP_REWIND_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_rewind );
						}
					} else if( audioCacheService.getProgress( item.url ) > 0 ) {
						menu.add( MENUGROUP_REWIND_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_rewind );
					}
				} else {
					boolean isPlayingList = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrent( episode );
					// This branch reads playback state from the list's playerState, which
					// syncPlaylistWithService copied from the service.
					AudioService.PlaybackState playbackState = playlist.playerState;
					if( !isPlayingList || playbackState != AudioService.PlaybackState.Playing ) {
						menu.add( MENUGROUP_PLAY_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_play );
					}
					if( isPlayingList ) {
						if( playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing ) {
							menu.add( MENUGROUP_PAUSE_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_pause );
						}
						if( playbackState != AudioService.PlaybackState.Stopped ) {
							menu.add( MENUGROUP_STOP_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_stop );
						}
						if( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( MENUGROUP_REWIND_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_rewind );
						}
					} else if( audioCacheService.getProgress( item.url ) > 0 ) {
						menu.add( MENUGROUP_REWIND_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_rewind );
					}
					if( item != null && audioCacheService.isInCache( item.url )) {
						menu.add( MENUGROUP_DELETE_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_delete );
					}
				}
			}

			if( contextShareEnabled ) {
				menu.add( MENUGROUP_SHARE_CONTEXT, episode, Menu.NONE, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Podcast30277_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeActive( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch( requestCode ) {
		case REQUEST_CAN_WRITE_SETTINGS:
			if( canWriteSettings()) {
				if( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
					setTrackAsSoundWithPermission( pendingRequestCode, pendingItemIndex );
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( View view ) {
		if( view != null ) {
			int viewId = view.getId();
			if( viewId == R.id.play ) {
				if( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int track = 0;
					if( playlist != null ) {
						track = playlist.getCurrentIndex();
					}
					intent.putExtra( "com.mivorio.dev451595.app411771.extra.TRACK_INDEX", track );
					intent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2 );
					startService( intent );
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent( "Podcast", "Play", "Podcast30277" );
				}
			} else if( viewId == R.id.pause ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if( viewId == R.id.stop ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if( viewId == R.id.prev ) {
				if( isPlayingCurrentPlaylist()) {
					Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
					startService( intent );
				} else {
					if( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.next ) {
				if( isPlayingCurrentPlaylist()) {
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				} else {
					if( playlist != null ) {
						playlist.advance( Playlist.AdvanceMode.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.indicator_shuffle ) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message;
				if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString( R.string.audio_shuffle_is_on );
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString( R.string.audio_shuffle_is_off );
				}
				setShuffleMode( shuffleMode, message );
			} else if( viewId == R.id.indicator_repeat ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, getString( R.string.repeating_current_song ));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, getString( R.string.repeat_is_off ));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int selectedIndex = item.getItemId();
		if( selectedIndex != -1 ) {
			int groupId = item.getGroupId();
			switch( groupId ) {
			case MENUGROUP_TRACK_INFO_CONTEXT:
				if( playlist != null ) {
					final AudioItem selected = playlist.getItem( selectedIndex );
					if( selected != null ) {
						selected.streamType.isLiveStream();
						// Only the item is recorded here. Preparing the progress dialog starts the
						// fetch for it.
						pendingTrackInfoItem = selected;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;
			case MENUGROUP_RINGTONE_CONTEXT:
				if( ringtoneEnabled ) {
					if( canWriteSettings()) {
						setTrackAsSoundWithPermission( REQUEST_WRITE_FOR_RINGTONE, selectedIndex );
					} else {
						requestWriteSettings( REQUEST_WRITE_FOR_RINGTONE, selectedIndex );
					}
				}
				break;
			case MENUGROUP_NOTIFICATION_CONTEXT:
				if( notificationEnabled ) {
					if( canWriteSettings()) {
						setTrackAsSoundWithPermission( REQUEST_WRITE_FOR_NOTIFICATION, selectedIndex );
					} else {
						requestWriteSettings( REQUEST_WRITE_FOR_NOTIFICATION, selectedIndex );
					}
				}
				break;
			case MENUGROUP_ALARM_CONTEXT:
				if( alarmEnabled ) {
					if( canWriteSettings()) {
						setTrackAsSoundWithPermission( REQUEST_WRITE_FOR_ALARM, selectedIndex );
					} else {
						requestWriteSettings( REQUEST_WRITE_FOR_ALARM, selectedIndex );
					}
				}
				break;
			case MENUGROUP_SHARE_CONTEXT:
				if( contextShareEnabled ) {
					Intent intent = null;
					if( playlist != null ) {
						final AudioItem selected = playlist.getItem( selectedIndex );
						if( selected != null ) {
							String text = describeTrack( selected );
							// An empty description falls back to listening_to with this activity's
							// title.
							if( text.length() == 0 ) {
								text = getString( R.string.listening_to, ThemeResolver.getActivityTitle( this, activityIndex ));
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, text );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			case MENUGROUP_DOWNLOAD_AND_PLAY_CONTEXT:
				if( playlist != null ) {
					final AudioItem selected = playlist.getItem( selectedIndex );
					if( selected != null && selected.isDownloadable() && !selected.streamType.isLiveStream()) {
						// A code from RequestCodes.next() keeps this PendingIntent apart from one
						// made earlier under another code, whose extras would otherwise be reused.
						int requestCode = RequestCodes.next();
						PendingIntent playPending = createPlayPendingIntent( this, playlist, selectedIndex, selected.title, requestCode );
						if( playPending != null ) {
							if( audioCacheService != null ) {
								audioCacheService.downloadFile( selected.url, false, true, playPending );
							} else {
								Intent intent = new Intent( "com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev451595.app411771.extra.FROM_URI", selected.url );
								intent.putExtra( "com.mivorio.dev451595.app411771.extra.AUTOPLAY", true );
								intent.putExtra( "com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", playPending );
								startService( intent );
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent( "Podcast", "Play", "Podcast30277" );
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			case MENUGROUP_DOWNLOAD_CONTEXT:
				if( playlist != null ) {
					final AudioItem selected = playlist.getItem( selectedIndex );
					if( selected != null && selected.isDownloadable() && !selected.streamType.isLiveStream() ) {
						if( audioCacheService != null ) {
							audioCacheService.queueDownload( selected.url, false );
						} else {
							Intent intent = new Intent( "com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev451595.app411771.extra.FROM_URI", selected.url );
							intent.putExtra( "com.mivorio.dev451595.app411771.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			case MENUGROUP_CANCEL_DOWNLOAD_CONTEXT:
				if( playlist != null && audioCacheService != null ) {
					final AudioItem selected = playlist.getItem( selectedIndex );
					if( selected != null ) {
						audioCacheService.cancelDownload( selected.url );
					}
				}
				break;
			case MENUGROUP_STREAM_CONTEXT:
			// Stream and play both go through playTrack.
			case MENUGROUP_PLAY_CONTEXT:
				playTrack( selectedIndex );
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Podcast", "Play", "Podcast30277" );
				break;
			case MENUGROUP_PAUSE_CONTEXT:
				if( audioService != null && playlist != null ) {
					// Acts only when this row is the service's current track of this list.
					if( playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrent( selectedIndex )) {
						audioService.playerType = 2;
						audioService.setAutoAdvance( true );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case MENUGROUP_STOP_CONTEXT:
				if( audioService != null && playlist != null ) {
					if( playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrent( selectedIndex )) {
						audioService.playerType = 2;
						audioService.setAutoAdvance( true );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case MENUGROUP_REWIND_CONTEXT:
				// For the playing row, the player seeks to 0 and the saved position is reset. For
				// any other row only the saved position is reset, which needs the cache service.
				// Rows are redrawn when either happened.
				if( audioService != null && playlist != null ) {
					boolean rewound = false;
					if( playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrent( selectedIndex )) {
						audioService.playerType = 2;
						audioService.setAutoAdvance( true );
						audioService.seekTo( 0 );
						if( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getItemUrl( selectedIndex ), 0 );
						}
						rewound = true;
					} else if( audioCacheService != null ) {
						audioCacheService.setProgress( playlist.getItemUrl( selectedIndex ), 0 );
						rewound = true;
					}
					if( rewound ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENUGROUP_DELETE_CONTEXT:
				if( playlist != null ) {
					final AudioItem selected = playlist.getItem( selectedIndex );
					if( selected != null ) {
						// Without a bound cache service, the deletion goes as an intent to
						// AudioCacheService.
						if( audioCacheService != null ) {
							audioCacheService.deleteCachedFile( selected.url );
						} else {
							Intent intent = new Intent( "com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev451595.app411771.extra.FROM_URI", selected.url );
							startService( intent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
			}
			return true;
		}
		return super.onContextItemSelected( item );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcaster = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast30277_activity_title );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if( activityIndex == -1 ) {
			activityIndex = ThemeResolver.getActivityIndex( this );
		}

		boolean restoringState;
		if( savedInstanceState != null ) {
			restoringState = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
			showingTrackInfo = restoringState;
			lastBadHtml = savedInstanceState.getString( STATE_LAST_BAD_HTML );
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
			// A saved pending fetch counts as restoring even when the info dialog was closed.
			if( pendingTrackInfoItem != null ) {
				restoringState = true;
			}
			trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );
			statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
			if( statusText != null ) {
				setStatusText( statusText );
			}
			refreshPending = savedInstanceState.getBoolean( STATE_REFRESH_PENDING );
			needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_EXPANDABLE );
		} else {
			restoringState = false;
		}

		Intent intent = getIntent();
		if( intent != null ) {
			autoPlayTrackIndex = intent.getIntExtra( EXTRA_AUTO_PLAY_TRACK, -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		playFirstTrack = false;

		if( !Podcast30277_PlaylistManager.isLoading( this )) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast30277_track_types, R.array.Podcast30277_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;
				// 0 is sent when restoring or when the info dialog was showing. The fresh-start
				// value is one day.
				long limitMillis = 0L;
				if( !showingTrackInfo && !restoringState ) {
					// Changing orientation shouldn't make us reload the playlist.
					limitMillis = DateUtils.DAY_IN_MILLIS;
				}
				Intent loadIntent = new Intent( MANAGER_PREFIX + ".action.LOAD", null, this, Podcast30277_PlaylistManager.class );
				loadIntent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
				loadIntent.putExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS", limitMillis );
				startService( loadIntent );
			} else {
				Playlist.Builder builder = new Playlist.Builder( this );
				builder.playlistId = "Podcast30277/podcast_playlist_411771_451595_30277";
				Playlist.Builder resourceBuilder = builder.addResources( this, R.array.Podcast30277_track_files,
						R.array.Podcast30277_track_titles, R.array.Podcast30277_track_descriptions, R.array.Podcast30277_track_types );
				resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = "com.mivorio.dev451595.app411771.Podcast30277_Episode";
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// On a fresh start while the manager is still busy, expandability is worked out again.
			// After recreation the saved flags stand.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast30277_track_types, R.array.Podcast30277_track_files );
				needRefreshAction = playlistExpandable;
			}
			if( Podcast30277_PlaylistManager.isExpanding( this )) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdLoader.loadAds( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null ) {
			initialRotationValue = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		switch( id ) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			AlertDialog.Builder infoBuilder = new AlertDialog.Builder( this );
			infoBuilder.setTitle( R.string.track_info_dialog_title );
			infoBuilder.setView( trackInfoView );
			infoBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					showingTrackInfo = false;
				}
			});
			infoBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					showingTrackInfo = false;
				}
			});
			return infoBuilder.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ));
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					if( trackInfoTask != null ) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.podcast_list_options_menu, menu );

		if( showShareAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( refreshPending ) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menuInflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdLoader.loadAds( this, adLayout );
	}

	@Override
	protected void onDestroy() {
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch( item.getItemId()) {
		case R.id.goto_current_track: {
			handled = true;
			if( playlist != null && audioService != null ) {
				boolean matches = playlist.isSamePlaylist( audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if( matches && currentIndex != -1 ) {
					Intent intent = new Intent( this, Podcast30277_Episode.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra( "TRACK_INDEX", currentIndex );
					Podcast30277_PlaylistManager.setCurrentPlaylist( playlist );
					startActivity( intent );
					// This break leaves the switch, skipping the toast below.
					break;
				}
			}
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;
		}
		case R.id.preferences: {
			handled = true;
			Intent preferencesIntent = new Intent( this, PodcastPreferences.class );
			startActivity( preferencesIntent );
			break;
		}
		case R.id.refresh:
			saveListPosition();
			loadPlaylistFromResources();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent( "Podcast", "Refresh", "Podcast30277" );
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.share: {
			String text = "";
			if( audioService != null && audioService.hasTrack()) {
				String track = audioService.getTrackTitle();
				// A title equal to the no_track string is not shared, and then the url alone is
				// used.
				if( track != null && track.length() > 0 && !track.equals( getString( R.string.no_track ))) {
					text = getString( R.string.listening_to, track );
				}
				AudioItem current = audioService.getCurrentItem();
				if( current != null ) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text += current.url;
				}
			} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
				text = describeTrack( playlist.getCurrentItem());
			}
			if( text.length() == 0 ) {
				text = getString( R.string.listening_to, ThemeResolver.getActivityTitle( this, activityIndex ));
			}
			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, text );
			startActivity( intent );
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if( playlist != null ) {
				setShuffleMode( shuffleMode, null );
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if( playlist != null ) {
				setShuffleMode( shuffleMode, null );
				handled = true;
			}
			break;
		}
		case R.id.stop:
			if( audioService != null ) {
				Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( stopIntent );
			}
			handled = true;
			break;
		default:
			break;
		}
		if( handled ) {
			return true;
		} else if( super.onOptionsItemSelected( item )) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch( id ) {
		case DIALOG_TRACK_INFO:
			if( showingTrackInfo && trackInfoView != null ) {
				TextView infoTitleView = (TextView)trackInfoView.findViewById( R.id.title_text );
				if( infoTitleView != null ) {
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						infoTitleView.setText( trackInfoTitle );
					} else {
						infoTitleView.setText( getString( R.string.track_has_no_title ));
					}
				}
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView infoArtistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if( hasArtist ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if( infoArtistView != null ) {
						infoArtistView.setText( trackInfoArtist );
						infoArtistView.setVisibility( View.VISIBLE );
					}
				} else {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if( infoArtistView != null ) {
						infoArtistView.setVisibility( View.GONE );
					}
				}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView infoAlbumView = (TextView)trackInfoView.findViewById( R.id.album_text );
				boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if( hasAlbum ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if( infoAlbumView != null ) {
						infoAlbumView.setText( trackInfoAlbum );
						infoAlbumView.setVisibility( View.VISIBLE );
					}
				} else {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if( infoAlbumView != null ) {
						infoAlbumView.setVisibility( View.GONE );
					}
				}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView infoYearView = (TextView)trackInfoView.findViewById( R.id.year_text );
				boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
				if( hasYear ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if( infoYearView != null ) {
						infoYearView.setText( trackInfoYear );
						infoYearView.setVisibility( View.VISIBLE );
					}
				} else {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if( infoYearView != null ) {
						infoYearView.setVisibility( View.GONE );
					}
				}
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView infoShoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if( hasShoutcast ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if( infoShoutcastView != null ) {
						infoShoutcastView.setText( trackInfoShoutcast );
						infoShoutcastView.setVisibility( View.VISIBLE );
					}
				} else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if( infoShoutcastView != null ) {
						infoShoutcastView.setVisibility( View.GONE );
					}
				}
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView infoDescriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
				boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if( hasDescription ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if( infoDescriptionView != null ) {
						infoDescriptionView.setText( trackInfoDescription );
						infoDescriptionView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							// The scroll is posted so it runs after the new text is laid out. It
							// puts the view back at trackInfoScrollY, which is 0 for a new dialog
							// and the saved offset after recreation.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
						}
					}
				} else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if( infoDescriptionView != null ) {
						infoDescriptionView.setVisibility( View.GONE );
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			if( item != null ) {
				if( item.streamType.isLiveStream()) {
					// A stream already known to give nothing skips the query and shows empty info
					// straight away.
					if( hasNewMetadata( item.url )) {
						pendingTrackInfoItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public void infoAvailable( ShoutcastInfo info ) {
								// Null or the empty marker records this url in lastBadHtml, so the
								// next request for it is not sent.
								if( info == null || info == ShoutcastInfo.empty() ) {
									lastBadHtml = item.url;
								}
								showTrackInfo( item, info );
							}

							@Override
							public void infoError() {
								// An error is treated like a missing result.
								infoAvailable( null );
							}
						};
						MetadataTask metadataTask = new MetadataTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( item.url );
						return;
					}
					showTrackInfo( item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				// For files only onTrackInfoLoaded counts. An error routes there with all nulls,
				// so the title falls back to the item's title and the artist, album and year rows
				// hide.
				MetadataListener listener = new MetadataListener() {
					@Override
					public void infoAvailable( ShoutcastInfo info ) {
					}

					@Override
					public void infoError() {
						onTrackInfoLoaded( null, null, null, null );
					}

					@Override
					public void onTrackInfoLoaded( String title, String album, String artist, String year ) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO );
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( DIALOG_TRACK_INFO );
					}
				};
				if( item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
					trackInfoTask = assetInfoTask;
					try {
						String path = item.url;
						String assetFolder = playlist.audioFolder;
						// Asset urls are opened under the list's audio folder when one is set:
						// folder "audio" and url "ep1.mp3" give "audio/ep1.mp3".
						if( assetFolder != null && !"".equals( assetFolder )) {
							path = assetFolder + "/" + path;
						}
						assetInfoTask.execute( getAssets().openFd( path ));
						return;
					} catch( IOException e ) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if( handler != null ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									removeDialog( DIALOG_GETTING_TRACK_INFO );
									Toast.makeText( Podcast30277.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask( listener );
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute( item.url );
				return;
			}
			// No pending item, nothing to do.
			if( handler != null ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem menuItem = menu.findItem( R.id.goto_current_track );
		if( menuItem != null ) {
			boolean enabled = false;
			if( playlist != null && audioService != null ) {
				boolean match = playlist.isSamePlaylist( audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if( match && index != -1 ) {
					enabled = true;
				}
			}
			menuItem.setVisible( enabled );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
		case REQUEST_WRITE_FOR_RINGTONE:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case REQUEST_WRITE_FOR_NOTIFICATION:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		case REQUEST_WRITE_FOR_ALARM:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if( playlistExpandable ) {
			AdLoader.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if( pendingTrackInfoItem != null ) {
			outState.putParcelable( STATE_GETTING_TRACK_INFO, pendingTrackInfoItem );
		}
		// lastBadHtml is saved so a stream known to return nothing is not queried again after
		// recreation.
		outState.putString( STATE_LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		outState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( STATE_REFRESH_PENDING, refreshPending );
		outState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( STATE_PLAYLIST_EXPANDABLE, playlistExpandable );
		outState.putString( STATE_STATUS_TEXT, statusText );
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a preference changed elsewhere applies on return.
		playerMode = PodcastPreferences.getDefaultPlayMode( this );

		if( !audioServiceBound && !audioServiceStarting ) {
			audioServiceStarting = true;
			Intent intent = new Intent( "com.mivorio.dev451595.app411771.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if( !cacheBound && !cacheBindingStarted ) {
			cacheBindingStarted = true;
			Intent intent = new Intent( "com.mivorio.dev451595.app411771.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( intent );
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY );
		} else if( cacheBound && audioCacheService != null ) {
			audioCacheService.select( "audio_cache.dat" );
			audioCacheService.loadIfNotFound( "Podcast30277_cache.dat" );
		}
		if( audioCacheReceiver == null ) {
			IntentFilter cacheFilter = new IntentFilter( "com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED" );
			cacheFilter.addAction( "com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR" );
			cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if( audioCacheReceiver != null ) {
				localBroadcaster.registerReceiver( audioCacheReceiver, cacheFilter );
			}
		}
		if( audioServiceReceiver == null ) {
			IntentFilter serviceFilter = new IntentFilter( "com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev451595.app411771.broadcast.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				localBroadcaster.registerReceiver( audioServiceReceiver, serviceFilter );
			}
		}
		if( setRingtoneReceiver == null ) {
			IntentFilter ringtoneFilter = new IntentFilter( "com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.mivorio.dev451595.app411771.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				localBroadcaster.registerReceiver( setRingtoneReceiver, ringtoneFilter );
			}
		}
		if( playlistReceiver == null ) {
			IntentFilter managerFilter = new IntentFilter( MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED" );
			managerFilter.addAction( MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" );
			managerFilter.addAction( MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED" );
			managerFilter.addAction( MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED" );
			managerFilter.addAction( MANAGER_PREFIX + ".broadcast.ERROR" );
			managerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				localBroadcaster.registerReceiver( playlistReceiver, managerFilter );
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if( playlistExpandable && !Podcast30277_PlaylistManager.isSavingOrExpanding( this )) {
			savePlaylist();
		}

		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if( audioServiceBound || audioServiceStarting ) {
			unbindService( audioConnection );
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null ) {
			adapter.setCacheApi( null );
		}
		AudioCacheService.saveCache( this, audioCacheService );
		if( cacheBound || cacheBindingStarted ) {
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBindingStarted = false;
			audioCacheService = null;
		}

		if( audioCacheReceiver != null ) {
			localBroadcaster.unregisterReceiver( audioCacheReceiver );
			audioCacheReceiver = null;
		}
		if( audioServiceReceiver != null ) {
			localBroadcaster.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null ) {
			localBroadcaster.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			localBroadcaster.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Release the view references in case the activity gets collected.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
		if( swatchColor != -1 ) {
			toolbarSwatch = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( !"com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET".equals( action )) {
				"com.mivorio.dev451595.app411771.SetRingtoneService.ERROR".equals( action );
			}
		}

	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored repeat mode
	 * and the current shuffle mode, sync the list with the service and refill the adapter. LOADED
	 * also saves the list, and EXPANDED also stops the refresh progress. NOT_LOADED falls back to
	 * expanding from resources. An ERROR with ERROR_EXPANDING stops progress and shows a toast;
	 * other statuses and SAVED change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( ( MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED" ).equals( action ) ) {
				// playNow is worked out against the old list before it is replaced. It is true
				// when the service has no list or holds the same playlist.
				boolean playNow = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The shuffle mode is read before the list is replaced. The mode in use therefore
				// carries over to the loaded list, or the service's mode does when no list existed
				// yet.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30277_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService( playlist );
					updateAdapter();
					savePlaylist();
					if( playNow ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if( ( MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" ).equals( action )) {
				loadPlaylistFromResources();
			} else if( ( MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED" ).equals( action ) ) {
				boolean playNow = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30277_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService( playlist );
					updateAdapter();
					if( playNow ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if( !( MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED" ).equals( action )
					&& ( MANAGER_PREFIX + ".broadcast.ERROR" ).equals( action ) ) {
				String statusString = intent.getStringExtra( "com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS" );
				if( statusString != null ) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch( status ) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						Toast.makeText( Podcast30277.this, R.string.error_reading_feed, Toast.LENGTH_LONG ).show();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws every row. DELETED shows a toast only for a url in this list. LOADED
	 * for either cache file starts a new sync and redraws. ERROR shows a non-empty message as a
	 * toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED".equals( action )
					|| "com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					playlist.indexOf( fromUri );
				}
			} else if( "com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf( fromUri ) != -1 ) {
					Toast.makeText( Podcast30277.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
				}
			} else if( "com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED".equals( action )) {
				String fileName = intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.FILENAME" );
				if( fileName != null && ( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast30277_cache.dat" ))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if( !"com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED".equals( action )
					&& "com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR".equals( action )) {
				String message = intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE" );
				if( message != null && message.length() > 0 ) {
					Toast.makeText( Podcast30277.this, message, Toast.LENGTH_LONG ).show();
				}
			}
		}

	}

	/**
	 * Ignores every broadcast while the service holds another list. State changes redraw the rows,
	 * position updates move the seek bar and time label, and errors go to the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( !isPlayingCurrentPlaylist()) {
				return;
			}
			if( "com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals( action )) {
				intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0 );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals( action )) {
				if( seekBar != null ) {
					// A missing extra reads as 0, which puts the bar at its start.
					int offset = intent.getIntExtra( "com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( offset );
					setTimeText( TimeFormatter.format( offset ));
				}
			} else if( "com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
				// Nothing to update.
			} else if( !"com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev451595.app411771.broadcast.ERROR".equals( action )) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE" );
				if( errorMessage != null ) {
					setStatusText( errorMessage );
				}
			}
		}
	}

	// Brings the cache status of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground( Object[] params ) {
			Playlist currentPlaylist = playlist;
			// Snapshots, as onStop, onDestroy and a new list replace the fields while this runs.
			AudioCacheService audioCacheService = Podcast30277.this.audioCacheService;
			AudioService audioService = Podcast30277.this.audioService;
			boolean result = false;
			if( currentPlaylist != null && audioCacheService != null ) {
				boolean verifyFiles = CachePolicy.isCacheAvailable();
				boolean resumeQueued = CachePolicy.shouldResumeQueuedDownloads();
				if( audioService != null ) {
					boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist( audioService.getPlaylist());
					AudioItem playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemsInPlaylist = currentPlaylist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// walk early.
					for( int ix = 0; ix < itemsInPlaylist && !isCancelled(); ix++ ) {
						AudioItem item = currentPlaylist.getItem( ix );
						if( item != null ) {
							String fromUri = item.url;
							boolean isItemPlaying = item.isSameAs( playingItem );
							if( audioCacheService.hasEntry( fromUri )) {
								CacheItem cacheItem = audioCacheService.getCacheItem( fromUri );
								if( cacheItem.ready ) {
									// When verifyFiles is false the file check counts as failed,
									// so every ready entry loses its flag. The same holds for a
									// downloaded entry, which then drops to NONE.
									if( !( verifyFiles && isCachedFileAvailable( audioCacheService, cacheItem.filename ))) {
										audioCacheService.setReadyFlag( fromUri, false );
										result = true;
									}
								} else if( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
									if( verifyFiles && isCachedFileAvailable( audioCacheService, cacheItem.filename )) {
										audioCacheService.setReadyFlag( fromUri, true );
									} else {
										audioCacheService.setStatus( fromUri, CacheItem.CacheStatus.NONE );
									}
									result = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if( resumeQueued && status == CacheItem.CacheStatus.QUEUED ) {
									if( item.isDownloadable() && !item.streamType.isLiveStream()) {
										audioCacheService.queueDownload( item.url, false );
									}
								} else if( ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING )
										&& ( !isPlayingPlaylist || !isItemPlaying )) {
									audioCacheService.setStatus( fromUri, CacheItem.CacheStatus.STOPPED );
									result = true;
								}
							}
							if( isPlayingPlaylist && isItemPlaying ) {
								CacheItem.CacheStatus playingStatus;
								if( audioService.isPlaying()) {
									if( audioService.isStreaming()) {
										playingStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										playingStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, the record
									// is left as it is and the loop moves on.
									if( !audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setStatus( fromUri, playingStatus );
								result = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and playback statuses
					// are left alone.
					int itemsInPlaylist = currentPlaylist.size();
					for( int ix = 0; ix < itemsInPlaylist && !isCancelled(); ix++ ) {
						AudioItem item = currentPlaylist.getItem( ix );
						if( item != null ) {
							String fromUri = item.url;
							if( audioCacheService.hasEntry( fromUri )) {
								CacheItem cacheItem = audioCacheService.getCacheItem( fromUri );
								if( cacheItem.ready ) {
									if( verifyFiles && isCachedFileAvailable( audioCacheService, cacheItem.filename )) {
										continue;
									}
									audioCacheService.setReadyFlag( fromUri, false );
								} else {
									if( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED ) {
										continue;
									}
									if( verifyFiles && isCachedFileAvailable( audioCacheService, cacheItem.filename )) {
										audioCacheService.setReadyFlag( fromUri, true );
									} else {
										audioCacheService.setStatus( fromUri, CacheItem.CacheStatus.NONE );
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf( result );
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( Object result ) {
			Boolean updateNeeded = (Boolean)result;
			if( !isCancelled() && updateNeeded && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}

/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, pause, seek,
 * rewind, download, cancel, delete and share it. In onStart the activity binds to an audio
 * playback service and an audio cache service and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The receivers
 * filter service, cache and downloader events down to the file at trackIndex and update the seek
 * bar, the play and pause buttons, the status line and the menus. showTrack fills the views for a
 * playlist index and then matches them to the player's state. play picks one of four routes: local
 * playback, the cached copy, streaming, or download then play.
 */
package com.mivorio.dev451595.app411771;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev451595.app411771.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast30277_Episode extends MivorioActivity {
	
	/**
	 * Handles playback broadcasts: state changes, position ticks, track changes and errors. Each
	 * branch first checks that the event concerns the track shown here, so other screens' playback
	 * leaves this one alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// A state change counts only when its player type is 2, the value this screen puts in
			// every PLAY intent and sets on the service. The playlist's current index must also
			// equal trackIndex, and the broadcast's item must match the playlist's current item.
			if ("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATE");
				
				int playerType = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev451595.app411771.extra.CURRENT_ITEM");
				
				if (playerType == 2 && Podcast30277_Episode.this.playlist != null && currentItem != null && Podcast30277_Episode.this.playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws IllegalArgumentException if the extra is not a PlaybackState
					// name. A missing extra makes it throw a NullPointerException.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					
					boolean playing = (playbackState == AudioService.PlaybackState.Playing);
					updatePlayPauseButtons(playing);
					
					// While playing, the status line shows the cache's status for the file if it
					// has one (for example STREAMING or DOWNLOADED), else PLAYING.
					// resolveCacheState makes that choice.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// Paused starts the blink of the current time through startBlink.
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						
						// Buffering is shown only for a downloadable item that is not yet in the
						// cache, because a cached copy plays without network buffering.
						if (playlist != null) {
							AudioItem preparingItem = playlist.getItem(trackIndex);
							
							if (preparingItem != null) {
								if (preparingItem.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.isInCache(preparingItem.url)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					// The goto-current-track menu item is refreshed only on Playing, since that is
					// when the service's current index can have moved to another track.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				} else {
					// Any state change for another player type, playlist or track resets this
					// screen to a stopped look: seek bar at zero, play button shown, no blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals(action)) {
				String streamUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
				
				// Position ticks are matched by file URL, not by index. An empty or null URL never
				// matches.
				if (isCurrentFile(streamUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
					
					SeekBar seekBar = getSeekBar();
					
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					
					// Each tick is also written to the cache as the file's saved progress, so
					// reopening the episode later restores the seek bar via restoreProgress.
					if (audioCacheService != null) {
						audioCacheService.setProgress(streamUri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now playing text is not shown on this screen
			} else if ("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", -1);
				
				// When the service moves to another track, the screen follows it through
				// showTrack. Repeated broadcasts for the shown index are ignored.
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev451595.app411771.broadcast.ERROR".equals(action)) {
				// A playback error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}	

	/**
	 * Handles cache-service broadcasts. Except for LOADED, each branch acts only when the
	 * broadcast's URL equals the current file, then refreshes the status line and the download,
	 * cancel and delete menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED".equals(action)) {
					String cacheFilename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
					
					if (cacheFilename != null) {
						// LOADED fires per cache file. The menu is refreshed for the two names
						// onServiceConnected selects and loads, and any other cache file is
						// ignored.
						if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast30277_cache.dat"))
							updateMenuItems();
					}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
					
					if (fromUri != null && fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							updateMenuItems();
						}
					}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// Once the file is in the cache the progress bar is hidden, and the menu
						// swaps Download for Delete.
						hideDownloadProgress();
						updateMenuItems();

						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						
						// The DOWNLOADED status is stored for the file. When this track is the
						// service's current one, the live playback position is stored with it, so
						// the saved progress matches what is playing.
						if (audioCacheService != null && playlist != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
							// -1 marks "no position known". It stays -1 when the audio service is
							// unbound or on another track, and then only the status is stored.
							int seekPosition = -1;
							
							if (audioService != null && isCurrentTrackPlaying()) {
								seekPosition = audioService.getPosition();
							}
							
							if (seekPosition != -1) {
								audioCacheService.setProgress(fromUri, seekPosition, status);
							} else {
								audioCacheService.setStatus(fromUri, status);
							}
						}
					}
				}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted message stays up for 4500 ms. The delayed runnable then puts
						// back a status taken from the player if it is playing or paused, or else
						// from the cache.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									
									updateMenuItems();
								}								
							}, 4500);
						}
						
						// The toast is shown at once, independent of the delayed status reset.
						Toast.makeText(Podcast30277_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A cancelled download leaves the file uncached, so the menu goes back to
						// offering Download.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
						
						// The service's own error text is shown when present; otherwise the
						// generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setStatusText(CacheItem.CacheStatus.ERROR);
						
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
				
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATUS");
						
						if (statusName != null) {
							// STATUS_CHANGE carries a CacheStatus name; valueOf throws
							// IllegalArgumentException if the name is not one of its constants.
							CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles file-downloader broadcasts for the current file: progress, cancel and error. It
	 * keeps the status text and the thin download progress bar in step with the transfer.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (downloadUrl.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.TOTAL_BYTES", 0);
						
						// With a known total the text reads "x of y" and the bar is sized to it. A
						// total of 0 or less means unknown size, so only the bytes received so far
						// are shown and the bar is left unchanged.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int progressKb = TimeFormatter.toKilobytes(progressBytes);
							int totalKb = TimeFormatter.toKilobytes(totalBytes);
							
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								// The bar hides itself once the converted progress reaches the
								// converted total, so a finished download leaves no full bar on
								// screen.
								downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// Each progress event refreshes the menu. updateMenuItems invalidates the
						// menu only when a visibility actually changed, so frequent ticks cost
						// little.
						updateMenuItems();
					}
				}				
			} else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (downloadUrl.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
				
				if (downloadUrl != null && downloadUrl.length() > 0) {
					if (downloadUrl.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
						
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			}
		}
	}

	/**
	 * Click handler the buttons area swaps in while playing; it pauses only if this track is the
	 * one the service is playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pauseTrack();
		}
	}

	/**
	 * Click handler for the play state: it plays the shown track in the play mode read from
	 * preferences in onStart, then records a Play analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			play(playMode);
			
			{
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30277");
			}			
		}
	}

	/**
	 * Looks the seek bar up once and caches it. onStop clears the field, so the view is looked up
	 * again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Name of this podcast's own cache file. The cache service loads it next to the shared
	 * audio_cache.dat, and the LOADED broadcast is matched against both names.
	 */
	private static final String CACHE_FILENAME = "Podcast30277_cache.dat";
	
	/**
	 * Returns the cache's status for the file, or defaultState when that status is NONE or the cache
	 * service is not bound.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus defaultState) {
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
		
		return (status != CacheStatus.NONE) ? status : defaultState;
	}
	
	/**
	 * Tints the play and pause icons and the time, status, track and date texts with one color.
	 * Passing -1 means the color is taken from the primary color of the toolbar theme.
	 */
	private void applyIconColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			
			// If the toolbar theme attribute does not resolve (0), iconColor keeps its previous
			// value, which is at first the field's initial value.
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledContext(this, toolbarTheme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		
		ImageView button;
		
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			// SRC_IN replaces the icon's own colors with iconColor and keeps its alpha shape.
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}
	
	/**
	 * Starts the audio service with a command intent and, if not yet bound, also binds to it. The
	 * bind makes onServiceConnected sync the seek bar and playlist once the connection is up.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		
		// audioBindPending marks a bind in flight, so onStart does not bind a second time before
		// the connection arrives.
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds a context menu entry only if its id is not yet present, so the two branches of
	 * onCreateContextMenu can add the same id without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
	}

	/**
	 * Global switch read by onPrepareOptionsMenu and onCreateContextMenu; when false, the
	 * download-related entries are hidden.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * -1 until onCreate resolves it through ThemeResolver. It is used only to build the analytics
	 * category in showTrack.
	 */
	int podcastId = -1;
	
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist; -1 means no track is shown. It is saved under the key
	 * "Track" across recreation.
	 */
	private int trackIndex = -1;	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	/**
	 * audioBound is true only after onServiceConnected got a live service; audioBindPending is
	 * true from bindService until onStop.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBindRequested mirrors audioBindPending for the cache service, so onStart starts and
	 * binds it only once per start/stop cycle.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private boolean showShare = true;
	/**
	 * Default is STREAM until onStart replaces it with the mode from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Created on the thread that builds the activity (the main thread), so posted runnables such
	 * as the delayed status reset run on the UI thread.
	 */
	private final Handler handler = new Handler();	
	/**
	 * Flips on each blinkProc run to toggle the current-time text between visible and invisible.
	 */
	private boolean blinkVisible;
	
	private int iconColor = -536870913;
	
	/**
	 * Connects to the audio service and merges playlists. Ours is handed to an idle or empty
	 * service, the service's copy is adopted when both are the same, and a busy service with
	 * another playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			
			// The binder holds a reference to the service. If get() yields null, the connection is
			// ignored and audioBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			
			if (audioService == null) {
				return;
			}
			
			audioBound = true;
			
			updateSeekBar();
			
			if (Podcast30277_Episode.this.playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service takes our playlist. playerType 2 makes its later STATE_CHANGED
				// broadcasts pass the receiver's filter.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service has no playlist, assign it
					audioService.setPlaylist(Podcast30277_Episode.this.playlist);
					audioService.playerType = 2;
				} else if (Podcast30277_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
					Podcast30277_Episode.this.playlist = servicePlaylist;
				} else if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing || servicePlaylist.playerState == AudioService.PlaybackState.Playing || servicePlaylist.playerState == AudioService.PlaybackState.Paused) {
					// service is busy, there is a different playlist playing
				} else {
					// service has no playing tracks, override playlist with ours
					audioService.setPlaylist(Podcast30277_Episode.this.playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu, since goto-current-track depends on whether the
				// service now manages our playlist.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the track shown here, startBlink starts the
				// blinking of the current time, the same way a Paused broadcast does.
				if (audioService != null && Podcast30277_Episode.this.playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem item = Podcast30277_Episode.this.playlist.getCurrentItem();
					
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// we don't have a playlist, see if service has one
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// Without our own playlist, the service's playlist is adopted only if it was
					// set by this player type. Its owner class name must also equal or be
					// contained in this activity's class name.
					if (audioService.playerType == 2) {
						String className = Podcast30277_Episode.this.getClass().getName();
						
						// contains() lets an owner name that is a part of this class's name match,
						// as well as an exact match.
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerClassName)) {
							Podcast30277_Episode.this.playlist = servicePlaylist;
							
							showTrack(Podcast30277_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the fields are cleared here; audioBindPending stays set, so onStart does not
			// bind again until onStop has called unbindService.
			audioBound = false;
			audioService = null;
		}
		
	};
	
	/**
	 * Connects to the cache service, selects the shared cache, loads this podcast's cache file if
	 * needed, and then fills the status, saved position and menu for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// select picks the shared cache, then loadIfNotFound adds this podcast's own file.
				// When loading finishes, the LOADED broadcast refreshes the menu.
				audioCacheService.select("audio_cache.dat");
				audioCacheService.loadIfNotFound(CACHE_FILENAME);			

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null) {
						updateCacheStatus(currentItem.url);

						boolean restoreProgress = true;
						
						// Saved progress is skipped when the service's playlist is ours and its
						// current index is this track. updateSeekBar then shows the live position
						// instead of a stored one.
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
									// track is in the playlist the service is streaming, don't restore progress
									restoreProgress = false;
								}
							}
						}
						
						if (restoreProgress) {
							restoreProgress(currentItem.url);
						}
					}
					
					// Runs after the service is set, so the download, cancel and delete items can
					// be worked out from the cache for the first time.
					updateMenuItems();
				}
				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
		
	};
	
	/**
	 * Returns the seek bar's position, or 0 when the seek bar view is missing, so play starts from
	 * the start in that case.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		
		return seekBar != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Shows a cache status label. STOPPED and READY leave the line empty, so an idle episode shows
	 * no status text.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else
				statusText.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Shows free text on the same status line, for messages that are not a CacheStatus such as
	 * buffering, byte counts or error text.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * URL of the item at trackIndex. It is the empty string when there is no playlist or no item
	 * there, and isCurrentFile rejects empty URLs.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			if (currentItem != null) {
				return currentItem.url;
			}
		}
		
		return "";
	}
	
	/**
	 * Shows pause while playing and play otherwise. It also points the clickable buttons area at
	 * the matching listener, so a tap anywhere on it does the same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);			
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
				
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Puts the seek bar and the current-time label back to 0 and "0:00"; the total time is left as
	 * it is.
	 */
	private void resetSeekBar() {
		SeekBar seekBar = getSeekBar();
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar with the service. When the service is prepared on this very track, it
	 * shows live position and duration. Otherwise it shows the position saved in the cache for the
	 * shown file. It also installs the user-seek listener.
	 */
	private void updateSeekBar() {
		// The view is looked up again here instead of through getSeekBar, so the field is refilled
		// even after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			// managing means the service holds our playlist; viewingCurrentFile also requires its
			// current index to equal trackIndex. For example, with the service on index 3 and this
			// screen on 5, the cached position is shown.
			boolean managing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean viewingCurrentFile = managing && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
			
			if (audioService.isPrepared() && viewingCurrentFile) {
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getPosition();
				String timeText = null;
				
				// A position of 0 or less shows "0:00" and sets progress to 0.
				if (position > 0) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				
				setCurrentTime(timeText);					
				
				int duration = audioService.getDuration();
				
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				
				// The first progressUpdater tick is posted one second ahead. It reposts itself
				// while the service keeps playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// track does not belong to the playlist we are playing but use cached position otherwise
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				
				// Without a bound cache service or a shown item, the bar is zeroed and the time
				// label keeps its old text.
				if (audioCacheService != null && item != null) {
					int cachePosition = audioCacheService.getProgress(item.url);
					String timeText = null;
					
					if (cachePosition > 0) {
						seekBar.setProgress(cachePosition);
						timeText = TimeFormatter.format(cachePosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					
					setCurrentTime(timeText);					
				} else
					seekBar.setProgress(0);
			}
			
			// A new listener replaces any earlier one on each call, so only one listener reacts to
			// user seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user are handled. setProgress calls made by this screen
					// come with fromUser false and so start no seek loop.
					if (fromUser && audioService != null) {
						boolean managing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean viewingCurrentFile = managing && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
						
						// The player is told to seek only when it is on this track. For another
						// track, only the label and the cache's saved progress change, and that
						// position is used the next time play starts it.
						if (viewingCurrentFile) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.format(progress));
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				
			});
			
			// The pause button shows only if the service plays this very track; playback of
			// another track shows play here.
			updatePlayPauseButtons(audioService.isPlaying() && viewingCurrentFile);
		}
	}

	/**
	 * Once a second while playing, copies the service's position onto the seek bar and time label.
	 * It stops reposting itself once playback is no longer playing.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Reads the field directly, so after onStop clears it (or before any lookup) the
			// runnable does nothing and stops.
			SeekBar seekBar = Podcast30277_Episode.this.seekBar;
			
			// The runnable also runs while paused, so the bar shows the paused position, but it
			// reposts only while playing.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				boolean viewingCurrentTrack = false;
				
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					
					if (playlist.isSamePlaylist(currentPlaylist) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {
						viewingCurrentTrack = true;
					}
				}
				
				if (viewingCurrentTrack) {
					int position = audioService.getPosition();
					
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}				
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Starts playback of the shown track along one of several routes, checked in order: local or
	 * asset files, unplayable items, an unbound cache, a cached copy, streaming, and download then
	 * play. Every route that plays sends a PLAY intent with the track index, player type 2 and the
	 * seek bar's position.
	 */
	private void play(PlayMode mode) {
		// Nothing happens without a playlist or with a trackIndex that the playlist rejects.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// A bound service is given our playlist before the PLAY intent, so the TRACK_INDEX in the
		// intent refers to our items. Auto-advance is enabled.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoAdvance(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item == null) {
			return;
		}
		
		// Local and asset items play directly, with no cache or network check; only their seek
		// position is saved in the cache if it is bound.
		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
			
			// Playback resumes from wherever the seek bar stands, whether that was restored from
			// the cache or moved by the user.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekPosition);
			
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.url, seekPosition);
			}
			
			setStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		
		// Live streams and non-downloadable remote items end here without playing.
		if (item.streamType.isLiveStream() || !item.isDownloadable()) {
			return;
		}
		
		// The cached, streaming and download routes below all need the cache service, so without
		// it the user gets a toast and nothing plays.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A cached copy is preferred over the network whatever playMode says.
		if (audioCacheService.isInCache(item.url)) {
			// play the cached copy
			Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
			
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekPosition);
			// The cache keeps the status the line shows, so the Playing state resolves to it.
			CacheStatus status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
			audioCacheService.setProgress(item.url, seekPosition, status);
			
			setStatusText(status);
			startAudioService(intent);
			return;
		}
		
		// STREAM mode sends the same PLAY intent for the remote URL. The status stored with the
		// position is normally STREAMING.
		if (mode == PlayMode.STREAM) {
			Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
			
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekPosition);
			// The cache keeps the status the line shows, so the Playing state resolves to it.
			CacheStatus status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && !audioService.isStreaming() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
			audioCacheService.setProgress(item.url, seekPosition, status);
			
			setStatusText(status);
			startAudioService(intent);
			return;
		}
		
		// Download-then-play runs only if canDownload allows it, so a file already queued,
		// downloading, downloaded or playing is not fetched twice. The pending intent passed to
		// the cache starts playback of this track once the file is stored.
		if (canDownload(item.url)) {
			// download first, playback starts from the cache
			String streamUri = item.url;
			
			if (streamUri != null && streamUri.length() > 0) {
				// Downloads need external storage. Without it the user is told so and nothing is
				// started.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.url, getSeekPosition());
					
					// The saved position is stored first, so playback started by the pending
					// intent can resume from the seek bar's position.
					if (!audioCacheService.downloadFile(streamUri, false, true, Podcast30277.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					
					return;
				}
				
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30277_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Sets the current-time label, looking the view up on first use; a missing view is silently
	 * skipped.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}		
	}

	/**
	 * Sets the total-time label in the same lazy way as setCurrentTime.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items from the cache, and
	 * rebuilds the menu only if one of them changed. The menu items are null until
	 * onCreateOptionsMenu has run, and then nothing is touched.
	 */
	private void updateMenuItems() {		
		boolean changed = false;
		
		// Without the cache service or a playlist, the else branch hides all three items.
		if (audioCacheService != null && this.playlist != null) {
			String streamUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// A file counts as downloadable when its item allows downloads and it is not already
			// cached.
			boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isInCache(streamUri);
			
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = downloadable && canDownload(streamUri);
				
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the cache reports DOWNLOADING for the file.
				boolean visible = downloadable && audioCacheService != null && audioCacheService.getStatus(streamUri) == CacheStatus.DOWNLOADING;
				
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				// Delete needs a cached copy; it does not depend on the download checks above.
				boolean visible = (item != null) && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile());
				
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}						
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		// Invalidating makes the framework call onPrepareOptionsMenu, which computes the final
		// visibility again.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Inflates the episode menu and keeps the goto, download, cancel and delete items so later
	 * updates can toggle them without a new lookup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShare set, Share is forced onto the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (showShare) {
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Delegates to the base class's three-argument overload with the inflater and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Sets the final visibility of menu items before each display. updateMenuItems and
	 * updateGotoItemVisibility lead here through supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean managing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				
				// Goto-current-track shows only when the service manages our playlist and its
				// current track is a different, valid index. For example, current 4 while viewing
				// 2 shows it; current 2 while viewing 2 hides it.
				boolean visible = managing && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
				
				gotoTrackItem.setVisible(visible);
			} else
				gotoTrackItem.setVisible(false);
		}
		
		// Unlike updateMenuItems, this also checks downloadEnabled, so switching downloads off
		// hides all three items here.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String streamUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isInCache(streamUri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(streamUri));
			}
			
			if (cancelDownloadItem != null) {
				// Cancel also shows while the file is only QUEUED, not just DOWNLOADING.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(streamUri));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the context menu built in onCreateContextMenu. Its numeric ids are the ones passed
	 * to addMenuItem there, each with the string resource named below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		// 15 is added with the play label; it plays in the preferred mode and records a Play
		// event.
		case 15:
			play(playMode);
			
			{
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30277");
			}
			
			return true;
		
		// 14 is added with the stream label; it forces STREAM mode, so a download-first preference
		// is bypassed once.
		case 14:
			play(PlayMode.STREAM);
			
			{
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast30277");
			}

			return true;

		// 12 is added with the download label. It queues a download without autoplay, or starts
		// the cache service with a DOWNLOAD intent when the service is not bound.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			return true;

		// 19 is added with the delete label; it deletes the cached copy directly or through a
		// DELETE intent.
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			
			return true;

		// 16 is added with the pause label; it pauses only if this track is the service's current
		// one.
		case 16:
			if (isCurrentTrackPlaying()) {
				pauseTrack();
				return true;
			}

			return true;
			
		// 17 is added with the stop label. It sends STOP only when the service holds our playlist,
		// whatever track it is on.
		case 17:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev451595.app411771.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			
			return true;
			
		// 18 is added with the rewind label. It seeks the player to 0 only for this track, but
		// always zeroes the cached progress while our playlist is loaded in the service.
		case 18:
			if (isPlaylistPlaying()) {
				if (isCurrentTrackPlaying()) audioService.seekTo(0);
				
				if (audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					return true;					
				}
			}
			
			return true;

		// 11 is added with the download-and-play label. It downloads with autoplay and passes a
		// pending intent that plays this track when the download is done. Each call uses a fresh
		// request code from RequestCodes.next().
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
					
					int requestCode = RequestCodes.next();
					
					PendingIntent playPendingIntent = Podcast30277.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFile(), false, true, playPendingIntent);
					} else {
						intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", playPendingIntent);
						
						startService(intent);
					}
					
					{
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast30277");
					}
				}
			}
			
			return true;
			
		// 13 is added with the cancel-download label; it needs the bound cache service and does
		// nothing otherwise.
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			
			return true;
		}
		
		// Other ids, including those of menus built elsewhere, go to the base activity.
		return super.onContextItemSelected(item);
	}

	/**
	 * The two listeners are created once, and updatePlayPauseButtons switches the buttons area
	 * between these instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Handles toolbar and overflow items. The download, cancel, delete, rewind and stop items work
	 * like their context menu counterparts; share and goto-current-track are handled only here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			
			startActivity(intent);
			
			return true;
			
		// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false starts the service
		// with the same request.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.queueDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			return true;
			
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			
			return true;
			
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			
			return true;
			
		// Builds share text of the form "title (artist, album, date) url", dropping the parts that
		// are missing. With a playlist but no item at trackIndex the text is empty; without a
		// playlist the window title is shared.
		case R.id.share: {
			String trackDescription = "";
			String shareText = getTitle().toString();
			
			if (this.playlist != null) {				
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String releaseDate = audioItem.year;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = releaseDate != null && releaseDate.length() > 0;
					
					// title (artist, album, date)
					if (hasArtist || hasAlbum || hasDate) {
						// Worked case: title "Ep 5", artist "Host", no album and a date that
						// parses gives "Ep 5 (Host, " plus the formatted date and ")".
						String details = title + " (";
						
						if (hasArtist) {
							details = details + artist;
							
							if (hasAlbum) {
								details = details + ", " + album;
							}
							
							if (hasDate) {
								Date date = DateParser.parse(releaseDate);
								
								if (date != null) {
									// The date is shown abbreviated with no time. A date string
									// that DateParser cannot parse is left out of the text.
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							details = details + album;
							
							if (hasDate) {
								Date date = DateParser.parse(releaseDate);
								
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(releaseDate);
							
							if (date != null) {
								details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						title = details + ")";
					}
					
					trackDescription = title + " " + audioItem.url;
				}
				
				shareText = trackDescription;
			}
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The share text goes into the listening_to format string and is offered to any
			// ACTION_SEND handler for plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			
			startActivity(intent);
			
			return true;
		}
			
		// Rewind acts only when our playlist is loaded in the service; the player is seeked only
		// when it is on this track.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				if (isCurrentTrackPlaying()) audioService.seekTo(0);
				
				if (audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			return true;
			
		case R.id.stop:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev451595.app411771.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			return true;
			
			
		// Jumps to the service's current track within our playlist, or shows a toast naming why
		// not: no playlist, or no current track (index -1).
		case R.id.goto_current_track:
			int messageId = R.string.error_no_playlist;
			
			if (Podcast30277_Episode.this.playlist != null) {
				int currentTrackIndex = Podcast30277_Episode.this.playlist.getCurrentIndex();
				
				messageId = R.string.no_current_track;
				
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					
					return true;
				}
			}
			
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The up-navigation parent is reachable only while the "material" theme is active.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeActive(this, "material");
	}
	
	/**
	 * Parent activities are listed by class name in a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Shows the cache's status for the given file; with the cache service unbound the status line
	 * is left unchanged.
	 */
	private void updateCacheStatus(String key) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(key));
		}
	}
	
	/**
	 * Moves the seek bar and time label to the position saved in the cache. A saved position of 0
	 * or less leaves them untouched.
	 */
	private void restoreProgress(String key) {
		if (audioCacheService != null) {
			int cachePosition = audioCacheService.getProgress(key);
				
			if (cachePosition > 0) {
				SeekBar seekBar = getSeekBar();

				if (seekBar != null) {
					seekBar.setProgress(cachePosition);
					setCurrentTime(TimeFormatter.format(cachePosition));
				}
			}
		}
	}

	/**
	 * Hides the download progress bar, looking it up on first use.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Nothing is added until
	 * both the cache service and a playlist exist, so the menu can show just its header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && this.playlist != null) {
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item == null || !item.isDownloadable() || audioCacheService.isInCache(getCurrentFile())) {
				// not downloadable or already cached, only show play, pause, stop etc.
				if (audioService == null) {
					// With the audio service unbound, isCurrentTrackPlaying is false, so the
					// condition is met by its first operand and only Play is added.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				
				// Rewind appears whenever the seek bar is past 0, whether that position is live or
				// was restored from the cache.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if (audioCacheService.isInCache(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
				
				return;				
			}
			
			// Downloadable, uncached items are offered download-and-play and download when the
			// cache allows it, plus cancel while queued or downloading.
			if (item != null && item.isDownloadable()) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
			}
			
			// Stream is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused. Any other status, including NONE or QUEUED, allows
			// it.
			boolean canStreamCurrentFile = false;
			
			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(getCurrentFile());
				
				canStreamCurrentFile = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
			}
			
			if (canStreamCurrentFile) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			// Both conditions below need the audio service, and isCurrentTrackPlaying is false
			// without it, so the calls after && run only with a bound service.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isInCache(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * True when the bound service holds our playlist, whatever its playback state or current
	 * track.
	 */
	private boolean isPlaylistPlaying() {
		return !(audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String key) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(key);
		
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			return true;
		
		return false;
	}

	/**
	 * True when the service holds our playlist and its current index is the shown track, even if
	 * playback is paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Download is refused while the file is queued, downloading, downloaded or playing, and
	 * whenever the cache service is unbound. Any other status allows it.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(uri);
		
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING)
			return false;
		
		return true;
	}

	/**
	 * Compares a broadcast's URL with the current file. A null or empty URL never matches, so
	 * items without a URL receive no events.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, so the saved status already matches
	 * by the time the state broadcast arrives. Other tracks are not paused.
	 */
	private void pauseTrack() {		
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Shows the playlist item at index: title, "n of m" position, date, description, cache status,
	 * saved or live position and duration, and menus. It then matches the controls to the
	 * service's current state. An index with no item leaves everything, including trackIndex,
	 * unchanged.
	 */
	private void showTrack(int index) {
		if (this.playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		
		if (item == null) {
			return;
		}
		
		// trackIndex changes here, before the views are filled, because getCurrentFile and the
		// helpers below read it.
		this.trackIndex = index;
		
		String streamUri;
		String title;
		String description;
		String updateTime = "";
		
		streamUri = item.url;
		title = item.title;
		description = item.description;
		
		// The date string is turned into a relative span such as "3 days ago" at minute
		// resolution. A string that DateParser cannot read is shown as it is.
		if (item.year != null && item.year.length() > 0) {
			Date parsedDate = DateParser.parse(item.year);
			Date currentDate = new Date();
			
			if (parsedDate != null) {
				updateTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				updateTime = item.year;				
			}
		}
		
		TextView textView;
		
		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
				
		textView = (TextView) findViewById(R.id.track_text);

		if (trackIndex == -1 || playlist == null) {
			if (textView != null)
				textView.setVisibility(View.GONE);
		} else {
			// The count is 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and
			// 12.
			String trackOfNTracks = getString(R.string.x_of_y, trackIndex + 1, playlist.size());			
			
			if (textView != null) {
				textView.setText(trackOfNTracks);
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		
		if (updateTime != null && updateTime.length() > 0) {
			if (textView != null) {
				textView.setText(updateTime);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null)
			textView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.description_text);
		
		if (textView != null)
			textView.setText((description != null) ? description : getString(R.string.no_description));
		
		{
			String infoText = "";
			
			if (infoText != null && infoText.length() > 0) {
				TextView infoHeading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView info = (TextView) findViewById(R.id.artist_text);

				if (infoHeading != null)
					infoHeading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				if (info != null) {
					info.setText(infoText);
					info.setVisibility(View.VISIBLE);
				}
			} else {
				TextView infoHeading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView info = (TextView) findViewById(R.id.artist_text);

				if (infoHeading != null)
					infoHeading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				if (info != null)
					info.setVisibility(View.GONE);
			}
		}
				
		updateCacheStatus(streamUri);
		
		boolean downloading;
		
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(streamUri);
			downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
		} else
			downloading = false;
		
		// A progress bar left over from another file is hidden unless this file is still
		// downloading.
		if (!downloading)
			hideDownloadProgress();
		
		// The cache's saved position is set first; the Playing branch below replaces it with the
		// live position through updateSeekBar.
		restoreProgress(streamUri);
		
		// The item's duration is multiplied by 1000 before it sets the total label and the seek
		// bar's maximum: 1800 becomes 1,800,000. A duration of 0 or less leaves both as they were.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.format(item.duration * 1000L));
			
			SeekBar seekBar = getSeekBar();
			
			if (seekBar != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoItemVisibility();

		updateMenuItems();
		
		// The same state handling as the STATE_CHANGED receiver, applied at once so a freshly
		// shown track does not wait for the next broadcast.
		if (audioService != null) {
			// The pause button follows isPlaying alone here, even if the service is playing
			// another track. The Playing branch's updateSeekBar then narrows it to this track.
			updatePlayPauseButtons(audioService.isPlaying());
		
			AudioService.PlaybackState playbackState = audioService.getState();

			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheStatus.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				
				if (playlist != null) {
					AudioItem preparingItem = playlist.getItem(trackIndex);
					
					if (preparingItem != null) {
						if (preparingItem.isDownloadable()) {
							if (audioCacheService == null || !audioCacheService.isInCache(preparingItem.url)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		// The analytics category includes the activity title looked up through podcastId, and the
		// label is the episode title.
		Analytics.trackEvent("Podcast (" + ThemeResolver.getActivityTitle(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * Starts blinkProc through the BlinkHandler built around it; the handler decides the timing.
	 */
	private void startBlink() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}
	
	/**
	 * Stops blinking and forces the time label visible, so it never stays hidden after an
	 * INVISIBLE blink step. Until the label has been looked up, the call does nothing.
	 */
	private void stopBlink() {
		if (blinkHandler != null) {
			
			if (currentTimeText != null) {
				blinkHandler.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}			
		}
	}

	/**
	 * Shows goto-current-track only when the service holds our playlist, a track is shown and the
	 * playlist's current index is a different track. The menu is rebuilt only on a change.
	 */
	private void updateGotoItemVisibility() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			
			if (visible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// blinks the current time while paused
	private Runnable blinkProc = new Runnable() {
		
		// Each run flips the label: with blinkVisible false it hides the label and sets the flag,
		// and the next run shows it again.
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}		
	};
	
	/**
	 * Built at field initialisation with blinkProc, which is declared just above so it is not null
	 * here.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(blinkProc);

	/**
	 * Colors the controls bar and episode header with the toolbar swatch, unless the swatch is -1.
	 * The text color is applied either way, and -1 makes applyIconColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
	
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);		
			
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		
		applyIconColor(textColor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets up the layout, the controls stub, the button listeners and the context menu
	 * registrations. It also resolves podcastId, restores the saved track index, loads ads and
	 * routes the volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30277_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id given to the root of the inflated layout instead of replacing it
			// with a stub-supplied one.
			musicControls.setInflatedId(View.NO_ID);
	
			View episodeControls = musicControls.inflate();
			
			if (episodeControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);			
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and buttons views each get a context menu, so a long press on any of
			// them opens the menu from onCreateContextMenu.
			registerForContextMenu(playButton);
		}		
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);			
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}		

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
				
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The index is looked up by this podcast's activity class name.
		if (podcastId == -1) {
			podcastId = ThemeResolver.getActivityIndex(this, "com.mivorio.dev451595.app411771.Podcast30277");
		}
		
		// A recreated activity gets back the trackIndex saved under "Track". onStart shows it once
		// the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Runs only if a playlist is already set while no track is shown; it then reloads the
		// playlist from the manager and shows the intent's TRACK_INDEX.
		if (playlist != null && trackIndex == -1) {			
			Intent intent = this.getIntent();
			
			if (intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast30277_PlaylistManager.getCurrentPlaylist();

				showTrack(newIndex);
			}
		}

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAds(this, adContainer);
		
		// The hardware volume keys then change the music stream, the one audio playback uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes the icons take the toolbar theme's primary color until onToolbarSwatchReady
		// supplies another one.
		applyIconColor(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAds(this, adContainer);
	}
	
	/**
	 * A new intent for the running activity can switch the playlist (when the manager has one) and
	 * the shown track. An intent without TRACK_INDEX keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {		
			setIntent(intent);
			
			Playlist newPlaylist = Podcast30277_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}
			
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved under "Track" and read back in onCreate, so rotation keeps the shown episode.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist if needed, shows the saved or requested track, and reads the play mode.
	 * It binds both services and registers the receivers, each only once per start/stop cycle,
	 * then syncs the seek bar.
	 */
	@Override
	protected void onStart() {
						
		super.onStart();
		
		// The playlist comes from Podcast30277_PlaylistManager; with none there, no track is shown
		// and the menus stay hidden.
		if (playlist == null) {
			playlist = Podcast30277_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (newIndex != -1) {
						showTrack(newIndex);
					}
				}
			}
		}
				
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, not started, here. BIND_AUTO_CREATE creates it for the
		// binding, and startAudioService starts it later on play.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);				
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. BIND_WAIVE_PRIORITY stops the binding from
		// raising the service's process priority to this activity's.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.select("audio_cache.dat");
			audioCacheService.loadIfNotFound(CACHE_FILENAME);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so register and unregister stay paired.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED");								
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADED");							   
		    intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED");
		    intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR");
		    intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		    downloadReceiver = new FileDownloaderReceiver();
		    
		    if (downloadReceiver != null)
		    	broadcastManager.registerReceiver(downloadReceiver, intentFilter);
		}
		
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADING");
		    intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				    
		    cacheReceiver = new AudioCacheServiceReceiver();

		    if (cacheReceiver != null)
		    	broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		
		// Runs before either service has connected; it only acts if the audio service is still set
		// from an earlier binding. The connection callbacks repeat the sync later.
		updateSeekBar();
	}
	
	/**
	 * Saves the cache, then releases everything onStart set up: both service bindings, the three
	 * receivers and the cached status and seek bar views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saved before unbinding, while the cache service reference may still be set; the method
		// is passed the service as it stands, possibly null.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// A pending bind is undone too, so no connection arrives after stop. Clearing both flags
		// lets the next onStart bind again.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the next start looks the views up again; progressUpdater stops, because it
		// reads the seekBar field.
		statusText = null;
		seekBar = null;
	}
}

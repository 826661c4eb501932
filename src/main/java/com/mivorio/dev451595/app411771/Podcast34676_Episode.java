/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy through two
 * bound services. One is an audio service that plays the playlist; the other is a cache service
 * that downloads files and keeps a status and a saved position for each URL. onStart picks the
 * playlist and track, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them. Service callbacks, broadcasts and user actions
 * all feed shared helpers that redraw the status line, seek bar, buttons and menu items.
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

/**
 * Most view fields start null and are looked up on first use; statusText and seekBar are cleared
 * in onStop so they are found again after a restart. The bind-requested flags record that
 * bindService was called, while the bound flags are set from the connection callbacks. Pause,
 * seeking and the progress refresh act on the service only when its playlist and current index
 * match the track shown here.
 */
public class Podcast34676_Episode extends MivorioActivity {

    /**
     * Static, so it applies to every instance of this activity. When false, the download and
     * download-and-play context entries are not added, and the options menu hides its download,
     * cancel and delete items.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Set only by onServiceConnected after the binder yielded a live AudioService;
     * startAudioService binds again while it is false.
     */
    private boolean audioBound;
    private boolean blinkOn;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop knows it must unbind.
     */
    private boolean audioBindRequested;
    /**
     * Index into playlist of the episode on screen, -1 before one is chosen. It is kept across
     * recreation under the "Track" key and compared with the service's current index to decide
     * whether playback events concern this screen.
     */
    private int trackIndex = -1;
    /**
     * Either the list from Podcast34676_PlaylistManager or the service's own instance adopted in
     * onServiceConnected. It stays null until onStart or a service callback supplies one, and most
     * helpers do nothing while it is null.
     */
    private Playlist playlist;
    private AudioService audioService;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same pair as audioBindRequested and audioBound, but for the cache service connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Drives blinkProc so the elapsed time flashes while playback is paused; the playback-state
     * handlers start and stop it.
     */
    private BlinkHandler blinkHandler;
    /**
     * Mode used by the play button and context entry 15; reloaded from PodcastPreferences on every
     * onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Main-thread handler, used only to schedule the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Colour for the play and pause icons and the time, status, track and date texts; seeded in
     * the constructor and replaced by applyTintColor.
     */
    private int tintColor;
    /**
     * Plays the shown track in the preferred playMode, the same path that context entry 15 takes.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34676");
        }
    };

    /**
     * A single shared instance, so updatePlayPauseButtons can swap it onto the controls container
     * without allocating a new listener each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * A pause tap is ignored by pausePlayback unless the service is on this screen's track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    };

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Resolved in onCreate from the activity index of Podcast34676 and used to label the
     * show-track analytics event.
     */
    int podcastId = -1;

    /**
     * Set in onCreate. onStart registers all three receivers on it and onStop unregisters them, so
     * they only receive broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Podcast34676_Episode() {
        super();
        tintColor = 0xdfffffff;
        // Reconciles this screen's playlist with the one the service holds, each time the audio
        // service binds.
        audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service that can come back empty; in that
                // case the method returns without marking the connection bound.
                AudioBinder audioBinder = (AudioBinder) binder;
                audioService = (AudioService) audioBinder.serviceReference.get();
                if (audioService == null) {
                    return;
                }
                audioBound = true;
                // The seek bar is redrawn as soon as the service is known, before the playlists
                // are reconciled below.
                updateSeekBar();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance when it holds the same list means the
                        // current index and player state are read from one shared object
                        // afterwards.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playerState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                            // The service is idle, so hand it this playlist.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // An empty or missing service playlist is replaced with this one and
                        // tagged with player type 2, the value the state receiver filters on.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu, because goto-current-track and the cache items
                    // depend on the service being present.
                    supportInvalidateOptionsMenu();
                    // If the service is paused on the same item this screen shows, the paused-time
                    // blink is resumed for the newly bound screen.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                    return;
                }
                // No playlist yet: adopt the service's playlist if it belongs to this activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen takes over the service's list only
                // when it is non-empty, was loaded by player type 2, and its owner class name
                // equals this class or this class name contains its audioFolder. It then shows the
                // service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String className = Podcast34676_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.audioFolder)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioBound = false;
                audioService = null;
            }
        };

        // Once the cache binds, points it at its files and restores the status and saved position
        // of the shown track.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                AudioBinder audioBinder = (AudioBinder) binder;
                audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();
                // cacheBound is set even when the reference is null; onStop unbinds this
                // connection either way.
                cacheBound = true;
                if (audioCacheService != null) {
                    // Selects the shared cache file, then calls loadIfNotFound with the
                    // per-podcast file; onStart repeats this same pair when the service is already
                    // bound.
                    audioCacheService.select("audio_cache.dat");
                    audioCacheService.loadIfNotFound("Podcast34676_cache.dat");
                    if (playlist != null) {
                        // Status and saved position are refreshed only when the playlist yields an
                        // item for the current trackIndex; the menu items are recomputed in either
                        // case.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshCacheStatus(item.url);
                            // Restore saved progress unless the audio service is on this track.
                            if (audioService == null || (!(playlist.isSamePlaylist(audioService.getPlaylist()) && trackIndex == audioService.getPlaylist().getCurrentIndex())))
                                restoreCachedProgress(item.url);
                        }
                        updateCacheMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioCacheService = null;
            }
        };

        // Instance field initializers run before this constructor body, so blinkProc is already
        // assigned here even though it is declared further down. Moving this line into a field
        // initializer above blinkProc would hand BlinkHandler a null runnable.
        blinkHandler = new BlinkHandler(blinkProc);
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible. It skips while the view
     * has not been looked up yet, and stopBlink restores visibility afterwards.
     */
    private Runnable blinkProc = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    } // runnable

    ;

    /**
     * Finds the seek bar on first use and caches it. onStop clears the cache, so callers that then
     * read the seekBar field directly must call this first.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only while the "material" theme is active.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Prefers the cache's status for uri and falls back to defaultState when the cache is unbound
     * or reports NONE. For example, a Playing update on a downloaded file shows DOWNLOADED, while
     * an uncached item shows the PLAYING default.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus defaultState) {
        CacheStatus resultState = CacheStatus.NONE;
        if (audioCacheService != null) {
            resultState = audioCacheService.getStatus(uri);
        }
        if (resultState != CacheStatus.NONE) {
            return resultState;
        } else {
            return defaultState;
        }
    }

    /**
     * A colour of -1 means use the primary colour of the toolbar theme; if that attribute resolves
     * to 0, the previous tintColor is kept. The colour then tints the play and pause icons with
     * SRC_IN and colours five text views, each skipped when it is absent from the layout.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starting the service as well as binding it keeps it running after this screen unbinds in
     * onStop. Binding happens only when not already bound; otherwise the seek bar is refreshed
     * directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that is already present, so an entry is not listed twice when several branches
     * of onCreateContextMenu ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its own label. The view
     * is looked up lazily, and the call does nothing when the layout lacks it.
     */
    private void setStatusState(CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows the bar only while progress is below max. For example, 512 of 2048 stays visible and
     * 2048 of 2048 hides it. Callers pass kilobyte counts.
     */
    private void setDownloadProgressView(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a service state onto the buttons, blink, seek bar and status line. For Playing and
     * Stopped, a cache status overrides the default label. Preparing shows the buffering text only
     * for a downloadable item not yet in the cache. showTrack repeats this mapping inline.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusState(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable() &&
                        (audioCacheService == null || !audioCacheService.isInCache(currentItem.url))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Stores the audio service's reported position together with state when one is available. With
     * no service, or a position of -1, only the status is stored. Does nothing while uri, the
     * cache service or the playlist is null.
     */
    private void saveProgressWithStatus(String uri, CacheStatus state) {
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgress(uri, position, state);
                return;
            }
            audioCacheService.setStatus(uri, state);
        }
    }

    /**
     * Chooses how to play the shown track: cached copy, stream, download with autoplay, or local
     * file. Each playing branch sends a PLAY intent with the track index, player type 2 and the
     * seek bar position. It also records that position in the cache and starts or binds the audio
     * service.
     */
    private void startPlayback(PlayMode playMode) {
        Intent intent;

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Initialize playlist before starting playback.
        if (audioService != null) {
            // The service receives this playlist first, so the TRACK_INDEX in the intent indexes
            // the same list; auto-advance is also switched on.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoAdvance(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // A live stream, or an item that is not downloadable, and also not local takes none of
            // the branches below, so no intent is sent for it.
            if (!item.isLocal()) {
                if (!item.streamType.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        // A cached file plays from the cache whatever playMode is.
                        if (audioCacheService.isInCache(item.url)) {
                            intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
                            // Seek positions are milliseconds, the unit the seek bar uses once
                            // showTrack sets its max to the duration times 1000. isStreaming is
                            // read only after isCurrentTrackActive returned true, which guarantees
                            // audioService is non-null.
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekTo);
                            // The cache keeps the status the line shows, so the Playing state resolves to it.
                            CacheStatus status = isCurrentTrackActive() && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            audioCacheService.setProgress(item.url, seekTo, status);
                            setStatusState(status);
                            startAudioService(intent);
                            return;
                        } else if (playMode == PlayMode.STREAM) {
                            // Start streaming playback.
                            intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekTo);
                            // The cache keeps the status the line shows, so the Playing state resolves to it.
                            CacheStatus status = isCurrentTrackActive() && !audioService.isStreaming() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                            audioCacheService.setProgress(item.url, seekTo, status);
                            setStatusState(status);
                            startAudioService(intent);
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Reached only for an uncached downloadable item outside STREAM mode while the
                    // cache is bound. No download starts while the URL is already queued,
                    // downloading, downloaded or playing.
                    if (canDownload(item.url)) {
                        String uri = item.url;
                        if (uri != null && uri.length() > 0) {
                            // Download file and autoplay.
                            if (CachePolicy.isCacheAvailable()) {
                                int seekTo = getSeekPosition();
                                audioCacheService.setProgress(item.url, seekTo);
                                // downloadFile returning false means the request was not
                                // accepted. The saved seek position is still kept.
                                if (!audioCacheService.downloadFile(uri, false, true, Podcast34676.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
            } else {
                // Cached or local file, start playback.
                intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, seekTo);
                }
                setStatusState(CacheStatus.PLAYING);
                startAudioService(intent);
                return;
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. A tap on the controls container is pointed
     * at the opposite action, so the container toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blocks a new download while the URL is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other
     * status, such as NONE, CANCELLED or ERROR, allows one. Returns false when the cache service
     * is unbound.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Makes the track at trackIndex the shown one. It fills the title, position, date and
     * description, then syncs the cache status, seek bar and menu items, and the playback controls
     * when the service is bound.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // An index with no item leaves both the screen and this.trackIndex unchanged.
            if (item == null) {
                return;
            }
            String mediaTitle = item.title;
            String mediaDescription = item.description;
            String mediaDate = "";
            String rawDate = item.year;
            // A parsable date becomes an abbreviated relative span measured against now at minute
            // resolution. An unparsable one is shown as raw text, and an empty one hides the date
            // view.
            if (rawDate != null && rawDate.length() > 0) {
                Date result = DateParser.parse(rawDate);
                Date now = new Date();
                if (result != null) {
                    mediaDate = DateUtils.getRelativeTimeSpanString(result.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    mediaDate = rawDate;
                }
            }
            String mediaUri = item.url;
            // Stored before the helpers below, which all read this.trackIndex through
            // getCurrentFileUri or playlist.getItem.
            this.trackIndex = trackIndex;
            TextView titleTextView = (TextView) findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(mediaTitle);
            }
            TextView trackTextView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Shows a 1-based position: index 0 in a 12-item playlist passes the values 1 and
                // 12.
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }
            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (mediaDate != null && mediaDate.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(mediaDate);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }
            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
            if (descriptionTextView != null) {
                if (mediaDescription == null) {
                    mediaDescription = getString(R.string.no_description);
                }
                descriptionTextView.setText(mediaDescription);
            }
            TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            String artistKeywords = "";
            if (artistKeywords.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artistKeywords);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Refreshes the status line first. The download bar is then hidden unless this URL is
            // downloading, so a bar left over from a previous track disappears.
            refreshCacheStatus(mediaUri);
            CacheStatus state = audioCacheService != null ? audioCacheService.getStatus(mediaUri) : CacheStatus.NONE;
            if (state != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }
            restoreCachedProgress(mediaUri);
            // Item duration is in seconds. For example, 1800 gives 1,800,000 ms, shown as the
            // total time and used as the seek bar maximum. A zero or negative duration leaves both
            // unchanged.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.format(item.duration * 1000L));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            updateGotoTrackItem();
            updateCacheMenuItems();
            // Same state mapping as updatePlaybackState, applied to whatever the service is doing
            // at this moment.
            if (audioService != null) {
                updatePlayPauseButtons(audioService.isPlaying());
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING));
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlink();
                    setStatusState(CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(this.trackIndex);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                (audioCacheService == null || !audioCacheService.isInCache(currentItem.url))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            getActivityTitleForAnalytics();
            // The event category carries the podcast title resolved from podcastId.
            Analytics.trackEvent("Podcast (" + ThemeResolver.getActivityTitle(this, podcastId) + ")", "Show Track",
                    mediaTitle);
        }
    }

    /**
     * True when the service holds the same playlist, whichever track it is on;
     * isCurrentTrackActive also requires the index to match.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True while the cache lists uri as QUEUED or DOWNLOADING; false when the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * True only when the service holds the same playlist and its current index is the shown track.
     * audioService is non-null whenever this returns true, so callers dereference it right after
     * the check.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file extra cannot touch the shown
     * track.
     */
    private boolean isCurrentTrack(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Stores PAUSED in the cache before sending the PAUSE action, and does both only when the
     * service is on the shown track; otherwise the call is ignored.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            // Pause playback.
            Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Puts free text in the status line; the next setStatusState call replaces it.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            setStatusState(status);
        }
    }

    /**
     * Returns an empty string instead of null when there is no playlist or item, so callers can
     * call equals on the result and pass it to the cache service directly.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Moves the seek bar and elapsed text to the position saved for uri, for example 95000 ms. A
     * saved 0, or a missing cache service, leaves them alone.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int msec = audioCacheService.getProgress(uri);
            if (msec > 0 && getSeekBar() != null) {
                seekBar.setProgress(msec);
                setCurrentTime(TimeFormatter.format(msec));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Goto-current-track is shown while the service plays this playlist at a different index from
     * the screen's. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive() && (playlist != null && playlist.getCurrentIndex() != trackIndex)) {
                    newVisible = true;
                }
            }
            if (wasVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and rebuilds the menu once at the end if
     * any of them changed. Without a cache service or playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A downloadable item whose file is not yet in the cache; only such items can be
            // downloaded or have a download cancelled.
            boolean isAudioFile = item != null && item.isDownloadable() && !audioCacheService.isInCache(uri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean newVisible = false;

                if (isAudioFile && canDownload(uri)) {
                    newVisible = true;
                }
                if (wasVisible != newVisible) {
                    invalidateOptionsMenu = true;
                    downloadItem.setVisible(newVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean newVisible = false;

                if (isAudioFile) {
                    // Here, cancel is offered only while the status is DOWNLOADING.
                    newVisible = audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                }
                if (wasVisible != newVisible) {
                    invalidateOptionsMenu = true;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is already cached.
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri());
                if (wasVisible != newVisible) {
                    invalidateOptionsMenu = true;
                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                invalidateOptionsMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                invalidateOptionsMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                invalidateOptionsMenu = true;
                deleteItem.setVisible(false);
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00; used when playback stops or moves away from this track.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call and does nothing until audioService is set. It fills the
     * bar from the service when the service is prepared on the shown track, otherwise from the
     * position saved in the cache. While the service plays, it starts the once-a-second
     * progressUpdater loop.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
            if (audioService.isPrepared() && isSameTrack) {
                String timeString;
                // Service durations and positions are already in milliseconds, unlike
                // item.duration in showTrack.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                if (duration > 0) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Another track is active or the player is not prepared, so the position saved for
                // the shown track is displayed instead.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int seekPosition = audioCacheService.getProgress(item.url);
                    String timeString;
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only user drags are handled, so programmatic
            // setProgress calls do not echo back into the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                        // Seeks the service only when it is on this track. Otherwise the new
                        // position is just saved, and startPlayback later starts from it through
                        // getSeekPosition.
                        if (isSameTrack)
                            audioService.seekTo(progress);
                        Podcast34676_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        // Save current progress.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons show pause only while the service plays the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Ticks once a second while playing. A tick while paused updates the bar once and does not
     * reschedule, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                if (isSameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    } // runnable

    ;

    private void startBlink() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Restores the elapsed-time view to visible, since the blink may have stopped on its invisible
     * phase; skipped entirely until the view has been looked up.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeText != null) {
            blinkHandler.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context entries that onCreateContextMenu adds under ids 11 to 19. When the cache
     * service is unbound, the download and delete entries fall back to sending intents to
     * AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Entry 14 streams regardless of the preferred mode, while 15 uses playMode.
            case 14:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34676");
                return true;
            case 15:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34676");
                return true;
            // Entry 11 downloads the shown track and hands the cache a PendingIntent for playing
            // it.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets its own request code, so its
                        // PendingIntent can replay this track when the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast34676.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUri(), false /* isAudioItem */, true,
                                    playPendingIntent);
                        } else {
                            // With the cache unbound, the same request goes out as a DOWNLOAD
                            // intent carrying the URI, AUTOPLAY true and the PendingIntent.
                            intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34676");
                        return true;
                    }
                }
                return true;
            // Entry 12 downloads without autoplay.
            case 12:
                if (audioCacheService != null) {
                    boolean isAudioItem = false;
                    audioCacheService.queueDownload(getCurrentFileUri(), isAudioItem);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                    return true;
                } else {
                    return true;
                }
            // Entry 17 stops the service whenever it holds this playlist, even if it is on another
            // track.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev451595.app411771.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                } else {
                    return true;
                }
            // Entry 16 pauses only if the service is on the shown track.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                } else {
                    return true;
                }
            // Entry 18 rewinds the service's current item and clears that item's saved position;
            // the seek bar is reset only when that item is the shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            return true;
                        }
                    }
                }
                return true;
            // Entry 19 deletes the cached copy; the DELETED broadcast then updates the screen.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires play, pause and the controls container to taps and long-press
     * menus, and resolves podcastId. A track is shown here only when a playlist is already set;
     * otherwise onStart shows it after loading the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34676_activity_title);

        // Replaces the music_controls stub with episode_controls, and hides the stub if inflation
        // yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        if (podcastId == -1) {
            podcastId = ThemeResolver.getActivityIndex(this, "com.mivorio.dev451595.app411771.Podcast34676");
        }

        if (savedInstanceState != null) {
            // Reads back the index saved by onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // When no index was restored, TRACK_INDEX comes from the launching intent and the current
        // playlist is reloaded.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34676_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);

        // Set up volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyTintColor(-1);
    }

    /**
     * Adds entries only when the cache service is bound and a playlist exists; otherwise only the
     * header is set. An uncached downloadable item gets download, cancel, stream, pause and stop
     * entries, while other items get play, pause and stop. Rewind needs a positive seek position,
     * and delete a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFileUri())) {
                    if (downloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus state = audioCacheService != null ? audioCacheService.getStatus(getCurrentFileUri()) : CacheStatus.NONE;
                    // Streaming is offered only while the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = state != CacheStatus.STREAMING && state != CacheStatus.DOWNLOADING &&
                            state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING && state != CacheStatus.PAUSED;
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isInCache(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later updates can toggle
     * them without looking them up again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent refreshes the playlist from the manager and shows TRACK_INDEX if present; -1
     * keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast34676_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current index, with a toast when the index is -1 or there is
            // no playlist.
            case R.id.goto_current_track:
                int currentIndex = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Stops only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev451595.app411771.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                } else {
                    return true;
                }
            // Queues a plain download; the fallback intent asks for no autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentFileUri(), false /* isAudioItem */);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            // Same behaviour as context entry 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Builds text of the form title, then artist, album and formatted date in parentheses,
            // then the URL, for example Ep 5 (Host, Show, date) followed by the link. Missing
            // parts are left out and an unparsable date is dropped. With no playlist, the activity
            // title is used alone.
            case R.id.share:
                String mediaTitle = getTitle().toString();
                String mediaArtist = "";
                String mediaAlbum = "";
                String mediaYear = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        mediaTitle = audioItem.title;
                        mediaArtist = audioItem.artist;
                        mediaAlbum = audioItem.album;
                        mediaYear = audioItem.year;
                        boolean hasArtist = mediaArtist != null && mediaArtist.length() > 0;
                        boolean hasAlbum = mediaAlbum != null && mediaAlbum.length() > 0;
                        boolean hasYear = mediaYear != null && mediaYear.length() > 0;
                        if (hasArtist || hasAlbum || hasYear) {
                            mediaTitle += " (";
                            if (hasArtist) {
                                mediaTitle += mediaArtist;
                                if (hasAlbum) {
                                    mediaTitle += ", " + mediaAlbum;
                                }
                                if (hasYear) {
                                    Date mediaDate = DateParser.parse(mediaYear);
                                    if (mediaDate != null) {
                                        mediaTitle += ", " +
                                                DateUtils.formatDateTime(this, mediaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                mediaTitle += mediaAlbum;
                                if (hasYear) {
                                    Date mediaDate = DateParser.parse(mediaYear);
                                    if (mediaDate != null) {
                                        mediaTitle += ", " +
                                                DateUtils.formatDateTime(this, mediaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasYear) {
                                Date mediaDate = DateParser.parse(mediaYear);
                                if (mediaDate != null) {
                                    mediaTitle += DateUtils.formatDateTime(this, mediaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            mediaTitle += ")";
                        }
                        mediaTitle += " ";
                        mediaTitle += audioItem.url;
                    } else {
                        // An index with no item shares an empty title.
                        mediaTitle = "";
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, mediaTitle));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every conditional item each time the menu is shown; here cancel also appears
     * while the download is only QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isAudioFile = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isInCache(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isAudioFile && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isAudioFile && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index under "Track" for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows a track, re-reads the play mode, binds both services and
     * registers the receivers. The bind-requested flags stop a second bind while a requested one
     * is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast34676_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Prefers the index this instance already shows or restored, then the intent's
            // TRACK_INDEX.
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAudioService starts it once
        // playback is requested.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, and BIND_IMPORTANT raises its importance
        // while this screen holds the binding.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadIfNotFound("Podcast34676_cache.dat");
        }
        // Each receiver is created only after onStop has cleared it, so none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Does nothing while audioService is null; onServiceConnected repeats the call once
        // binding completes.
        updateSeekBar();
    }

    /**
     * Saves the cache before the service reference is dropped. It then unbinds each service whose
     * bind was requested, even if its connection never arrived, and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the control bar and header backgrounds alone. The text colour is
     * always passed on, and -1 there makes applyTintColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Color the button bar to match the theme color.
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
            // Color the episode header to match the theme color.
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    // Receive state updates from the background media service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * State changes apply only when the broadcast has player type 2, its item matches this
         * playlist's current item, and the screen shows that index; any other broadcast resets the
         * controls. STATE must name a PlaybackState constant, because valueOf throws otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev451595.app411771.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Only a Playing state rechecks goto-current-track visibility.
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks for the shown file move the seek bar and are saved to the cache,
                // so the position survives leaving the screen.
                String file = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
                if (isCurrentTrack(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }
                    // Save current progress.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another index, and the screen follows it unless it already
                // shows that index.
                int trackIndex = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast34676_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev451595.app411771.broadcast.ERROR".equals(action)) {
                // Errors reach the status line only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheStatus.ERROR);
                }
            }
        }
    } // class AudioServiceReceiver

    // Receive download state updates from the file downloader service.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader progress, cancel and error broadcasts, each only when FROM_URI
         * matches the shown track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev451595.app411771.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress of total and the bar receives
                    // both in kilobytes. A total of 0 shows only the downloaded size and leaves
                    // the bar as it is.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgressView(TimeFormatter.toKilobytes(progressBytes),
                                TimeFormatter.toKilobytes(totalBytes));
                    } else {
                        showStatusMessage(TimeFormatter.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev451595.app411771.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty message from the downloader is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    String message = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    } // class FileDownloaderReceiver

    // Receive cache state updates from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Applies cache service events to the shown track. Most branches match FROM_URI, but ERROR
         * and STATUS_CHANGE read the FILE extra instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions mean the file is now local: the bar is hidden, the menu refreshed, and
            // DOWNLOADED stored along with the service's current position.
            if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusState(CacheStatus.DOWNLOADED);
                    saveProgressWithStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILE");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
                    String strStatus = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATUS");
                    if (strStatus != null) {
                        // STATUS must be the name of a CacheStatus constant, because valueOf throws
                        // on any other value.
                        CacheStatus status = CacheStatus.valueOf(strStatus);
                        setStatusState(status);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted text, then after 4500 ms puts back a status taken from the
                // service or the cache, so the message stays visible for a while before being
                // replaced.
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A playing or paused service decides the label; otherwise the
                                // cache's status for the shown track is used.
                                if (Podcast34676_Episode.this.audioService != null) {
                                    if (audioService.isPlaying()) {
                                        Podcast34676_Episode.this.setStatusState(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        Podcast34676_Episode.this.setStatusState(CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            Podcast34676_Episode.this.setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        Podcast34676_Episode.this.setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast34676_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED".equals(action)) {
                // Refreshes the menu when either of the two cache files selected in onStart
                // reports that it has loaded.
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast34676_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
        }
    } // class AudioCacheServiceReceiver

}

/*
 * Runs a radio station list screen: it builds or requests a playlist, shows it in a RecyclerView
 * and drives the bound audio service through start intents that carry play, pause, stop, previous
 * and next actions. A playlist that can be expanded is loaded, expanded and saved by a separate
 * playlist manager service, which hands the list back through a static slot and a local broadcast.
 * onStart binds the player service and registers three local broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so the same calls pair up on every start and stop.
 * Service state broadcasts update the control bar, the time label and the list. Long-pressing a
 * row opens actions for track info dialogs, sharing, setting ringtone sounds and managing cached
 * downloads.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio203130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, BasePlaylistAdapter.ItemClickListener, BasePlaylistAdapter.ItemContextListener {
    /**
     * Static, so all instances share one helper; in this class it is read only by
     * isParentReachable to check the material theme.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Saved track info for dialog 2. showTrackInfo and the info callbacks fill these fields,
     * onPrepareDialog reads them into the dialog, and onSaveInstanceState writes them to the
     * bundle so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The group 6 menu action sets it before showDialog(3)
     * because onPrepareDialog reads it there. showTrackInfo, a cancelled progress dialog and
     * onDestroy clear it. It is saved as "GettingTrackInfo" to mark a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled and dropped when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask infoTask;
    /**
     * URL of the station whose status lookup last failed, compared by hasNewMetadata. It is
     * volatile, so a value written on another thread is seen by the UI thread's next read. It
     * persists across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the playlist manager service instead of a list built
     * in place. onStop then saves the playlist, and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag that plays the first track once both the playlist and the service are ready.
     * refreshList or the service connection clears it after the first check, whether or not
     * playback started.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Index of this screen in screen_classes; -1 until onCreate looks it up.
     */
    int activityIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when
     * isSamePlaylist matches, so both then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Refresh menu item whose action view is expanded as the busy spinner. It is null before the
     * menu exists or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Request code 1, 2 or 3 and the playlist index of a ringtone action waiting on a permission;
     * -1 means nothing is waiting. Both must be set together, and onActivityResult checks both
     * before continuing.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private View trackInfoView;
    private PlayMode playMode = PlayMode.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceStarting is set when a
     * bind is issued, so onStart and playTrack do not bind twice while a connection is pending.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share context entry, and shareVisible decides whether the share
     * toolbar item is kept or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and
     * onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayOnStart and is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Cache service taken from the cache binder, or null when not connected. Context actions fall
     * back to start intents when it is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheBinding;
    /**
     * On connect it takes the service out of the binder, marks it bound, selects the cache data
     * file and then passes a second, screen-specific file to loadIfNotFound. On disconnect both
     * the reference and the flag are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be an AudioBinder, or the cast throws. serviceReference.get() is
            // read once, and the result is used without a null check.
            Radio203130.this.cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            Radio203130.this.cacheBound = true;
            Radio203130.this.cacheService.select("audio_cache.dat");
            Radio203130.this.cacheService.loadIfNotFound("Radio203130_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio203130.this.cacheBound = false;
            Radio203130.this.cacheService = null;
        }
    };
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the cache connection. Setting serviceBound here lets onStop
            // know it must unbind.
            Radio203130.this.audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            Radio203130.this.serviceBound = true;
            // Refreshes the control bar from the service before any playlist swap. It only changes
            // anything when the service already holds a list that isSamePlaylist with ours.
            Radio203130.this.refreshPlaybackUi();
            // A paused service on our list makes the time label blink at once, matching what the
            // Paused broadcast would do.
            if (Radio203130.this.audioService != null && Radio203130.this.isPlayingOurPlaylist() && Radio203130.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (Radio203130.this.playlist != null && Radio203130.this.audioService != null) {
                Playlist playlist = Radio203130.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Same list by isSamePlaylist: the activity adopts the service's instance
                    // instead of pushing its own, so the service's current index and state carry
                    // over. The adapter is pointed at it too, so rows reflect that state.
                    if (Radio203130.this.playlist.isSamePlaylist(playlist)) {
                        Radio203130.this.playlist = playlist;
                        // Every hand-off in this class sets playerType to 3 and turns auto-advance
                        // off, so the service does not move to the next station by itself.
                        Radio203130.this.audioService.playerType = 3;
                        Radio203130.this.audioService.setAutoAdvance(false);
                        BasePlaylistAdapter adapter = (BasePlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    Radio203130.this.audioService.setPlaylist(Radio203130.this.playlist);
                    Radio203130.this.audioService.playerType = 3;
                    Radio203130.this.audioService.setAutoAdvance(false);
                }
                // Auto-play waits for the binding because playTrack needs the service. A track
                // index from the launching intent wins over the play-first-track flag, and both
                // are cleared so a later rebind does not start playback again. As in refreshList,
                // it plays only if the service is stopped or paused on another playlist.
                boolean idle = Radio203130.this.audioService.isStopped() || Radio203130.this.audioService.isPaused() && !Radio203130.this.isPlayingOurPlaylist();
                if (autoPlayTrackIndex >= 0) {
                    if (idle) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (idle) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio203130.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Repeats every 1000 ms only while the service reports playing. It reposts on the seek bar
     * when there is one, otherwise on the time label, and stops on the first run that finds
     * playback stopped. A position of -1 means the service has none: the label shows "0:00", and
     * the seek bar is still given -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio203130.this.audioService != null) {
                if (seekBar != null) {
                    int position = Radio203130.this.audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio203130.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio203130.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = Radio203130.this.audioService.getPosition();
                    if (position != -1) {
                        Radio203130.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio203130.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick toggles the time label between VISIBLE and INVISIBLE; INVISIBLE keeps its
     * space, so the bar does not shift. The flag starts false, so the first tick hides the label.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Radio203130.this.timeCurrentView != null) {
                Radio203130.this.timeCurrentView.setVisibility(Radio203130.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio203130.this.blinkVisible = !Radio203130.this.blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. With title "Song", artist "Band", no album and year
     * "1999" it gives "Song (Band, 1999)"; a remote item adds a space and its URI. Without a title
     * the URI alone is used, and with neither the result is empty, so callers fall back to the
     * screen's title.
     */
    private String describeItem(AudioItem audioItem) {
        // Starts empty, so an item with neither title nor URL ends as "" and the caller picks its
        // own fallback.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part joins only the fields present, in artist, album, year
                // order with ", " between them; with only album "Live" and year "2001" it becomes
                // "Title (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item gets its URL after a space, so the shared text still points at the
                // stream.
                if (audioItem.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        // Any non-empty description is wrapped in the listening_to string.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm, and index is the playlist index. Both
     * are kept in fields because the grant arrives later in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says a rationale should be shown, so the app's own confirm dialog comes
            // first and the system prompt is asked for only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // The saved request code is reused so onRequestPermissionsResult can
                            // map the grant back.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio203130.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio203130.this.pendingRequestCode);
                                return;
                            }
                            // Cancel and any other button drop the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio203130.this.pendingRequestCode = -1;
                                Radio203130.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio203130.this.pendingRequestCode = -1;
                        Radio203130.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is raised directly with the same code, and
            // onRequestPermissionsResult finishes the action.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already held, request codes 1, 2 and 3 become the RingtoneManager types,
        // the values ringtoneTypeName accepts.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Clears the pending pair only on this already-granted path; the prompt paths keep it for
        // the callback.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Clears the fetch markers at once, then on the handler's thread closes the progress dialog,
     * fills the station fields and opens dialog 2. The album, artist and year fields are blanked
     * because this path carries station details only.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio203130.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact empty
                    // instance, or null, counts as no station info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators, for example "Station" + sep + sep + "Song"; otherwise the
                        // item title stands alone.
                        Radio203130.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, each joined by the system
                        // line separator.
                        StringBuilder stringBuilder = new StringBuilder().append(Radio203130.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline).append(Radio203130.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newline).append(Radio203130.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(newline).append(Radio203130.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(newline).append(Radio203130.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        Radio203130.this.trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        Radio203130.this.trackInfoTitle = audioItem.title;
                        Radio203130.this.trackInfoShoutcast = "";
                    }
                    Radio203130.this.trackInfoAlbum = "";
                    Radio203130.this.trackInfoArtist = "";
                    Radio203130.this.trackInfoYear = "";
                    Radio203130.this.trackInfoDescription = audioItem.description;
                    // Scroll resets to the top for a fresh result; only a restored dialog reuses a
                    // saved offset.
                    Radio203130.this.trackInfoScrollY = 0;
                    Radio203130.this.showingTrackInfo = true;
                    Radio203130.this.showDialog(2);
                    Radio203130.this.hasNewMetadata(audioItem.url);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist objects, which can be
     * different instances. The enum name is then stored under "PLAYLIST_MODE" with a synchronous
     * commit, which getPlaylistMode later reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // The preference and editor null checks mean a missing preferences object skips
        // persistence silently while the in-memory modes stay changed.
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode without a toast; the indicator buttons pass a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode rather than a field, and the activity playlist's
     * field is set directly. The name is stored under "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by whichButton. The cancel
     * listener covers back presses and outside taps, which do not fire onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only while playing and while the service holds
     * this playlist. GONE removes the hidden button from the layout.
     */
    private void updatePlaybackControls(boolean playing) {
        // isPlayingOurPlaylist takes part, so a playing service with another screen's list still
        // shows the play button here.
        boolean showPause = playing && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that the path from getCachePath exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last failed one; a null URL is never treated as
     * new. For example, with lastBadHtml "u1", "u2" is new and "u1" is not.
     */
    private boolean hasNewMetadata(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending action the same way as requestStoragePermission, then asks the user to
     * open the system write-settings screen for this app's own package. Request code 50 returns to
     * onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                        // per-app toggle for modifying system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev451595.app411771"));
                        Radio203130.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio203130.this.pendingRequestCode = -1;
                        Radio203130.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio203130.this.pendingRequestCode = -1;
                Radio203130.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the colour from the toolbar_theme attribute. Because -1 is also
     * the int value of opaque white 0xFFFFFFFF, an explicit opaque white is read as that request.
     * When the attribute is missing, toolbarTextColor keeps its previous value.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledContext(this, toolbarTheme));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        // The tint starts equal to the text colour and is replaced by the theme's secondary colour
        // when the attribute exists, with the text colour passed as the fallback.
        this.toolbarTint = this.toolbarTextColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, toolbarTheme), this.toolbarTextColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour, so the play, pause and stop
        // glyphs all take toolbarTextColor. Each view is looked up again and skipped if absent.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for a ringtone a phone radio. Each failure shows a long toast and
     * starts nothing.
     */
    private void setAsRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // ringtoneTypeName throws for any type other than the three ringtone types, so only
            // those may reach this method.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index gives null instead of an exception, which leads to the
        // selected-item error toast.
        AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.streamType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds pass this
        // check without one.
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The actual file work happens in SetRingtoneService, which receives the item, the
        // playlist's audio folder and the RingtoneManager type. Its RINGTONE_SET and ERROR
        // broadcasts are what SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    private void setTimeText(String timeText) {
        // The view is looked up lazily and cached, because the controls come from a ViewStub and
        // may be missing.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * The playlist's current index moves before any check, so an early return on a missing item or
     * service still leaves the index changed. The item is taken from the adapter, not the
     * playlist, so the two must agree on positions.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        BasePlaylistAdapter playlistAdapter = (BasePlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if (audioItem == null) return;
        if (this.audioService == null) return;
        // The service gets our list before the play intent, and TRACK_INDEX names the row to play.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoAdvance(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Dropping the cached title view makes the next refreshPlaybackUi call set the title from
        // the service again.
        this.trackTitleView = null;
        // Without a binding yet, the same play intent is used to bind, and onServiceConnected
        // refreshes the controls once it arrives.
        if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.refreshPlaybackUi();
    }

    /**
     * statusText is updated before the view lookup, so the text survives recreation even if the
     * title view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types and throws for anything
     * else, so callers must map request codes first.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty template playlist with the fixed id and modes and passes it to the manager
     * through the static slot before starting it, so the manager finds it when EXPAND runs. The
     * manager fills it from the four resource arrays, saves it to the JSON file and replies with
     * PLAYLIST_EXPANDED or an ERROR status, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio203130_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Radio203130/radio_playlist_411771_451595_203130";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio203130_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203130_track_files);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203130_track_titles);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203130_track_descriptions);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203130_track_types);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Radio203130_playlist.json");
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void refreshList() {
        BasePlaylistAdapter playlistAdapter;
        // Without the RecyclerView there is nothing to show, and auto-play is skipped too.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new BasePlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio203130));
        } else {
            playlistAdapter = (BasePlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the shared file of
        // getPrefs. "listIndex" is the first fully visible row saved by savePlaybackState, for
        // example 7 after the user scrolled there.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the bound service; otherwise the flags stay set
        // for the next call.
        if (this.playlist == null || this.audioService == null) return;
        if (this.autoPlayTrackIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // As with the first track below, playback starts only when the service is stopped, or
            // paused on a different list. A paused session of this same list is left alone.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
            this.autoPlayOnStart = false;
            return;
        }
        if (!this.autoPlayOnStart) return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped()) {
            this.playTrack(0);
        } else if (this.audioService.isPaused() && !samePlaylist) {
            this.playTrack(0);
        }
        this.autoPlayOnStart = false;
    }

    /**
     * Named preferences file shared with any other code that opens the same name; it holds the
     * shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev451595.app411771.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // A missing key yields SEQUENTIAL. A stored string that is not a ShuffleMode name makes
        // valueOf throw IllegalArgumentException. The fallback chain below runs only when no
        // preferences object comes back.
        Playlist.ShuffleMode shuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Runs only when the layout manager exists. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, for example an empty list, so 0 is stored instead. The player
     * state name and current index are written only when a playlist exists, all in one synchronous
     * commit.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compared with isSamePlaylist, so a reloaded copy of the same list still counts as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the app cannot be denied this, so the check passes; from 23 on,
     * Settings.System.canWrite gives the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as telephony
     * present, so the ringtone option stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the busy state. If the menu has not been
     * built, progressPending carries the request until onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the action view and clears any pending request, so a later menu build does not
     * start a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Does nothing unless the service holds our playlist. With a track, the title is set only when
     * no title view is cached, the time label shows the position or "0:00", and the updater is
     * scheduled one second later while playing. The play and pause buttons then follow the
     * service's playing state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingOurPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlaybackControls(this.audioService.isPlaying());
        }
    }

    /**
     * The current list goes through the same static slot as expandPlaylist, then SAVE writes it to
     * the playlist JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.action.SAVE", null, this, Radio203130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Radio203130_playlist.json");
        Radio203130_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Carries the position and state of the service's playlist over to a freshly loaded one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's, the position is
                // carried only if it is the same list as the new one by isSamePlaylist. Any other list
                // returns early, and the service keeps its own playlist untouched.
                if (!(servicePlaylist == this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the service's index only when it still points at the item the service
                    // is playing. Otherwise it searches the new list by item and then by URL; for
                    // example, a reloaded list that reorders a station to position 4 is found by
                    // URL and gets index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the position was carried.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service adopts the new list even when the early-return branch was not taken
            // because it already held the activity's instance.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio203130.eventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio203130");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The menu item id carries the playlist index, and onContextItemSelected reads it back;
        // the group id selects the action. An invalid index builds no menu.
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is offered only when the row has an item; otherwise the header
            // falls back to a generic title.
            contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone entries are hidden on devices without a phone radio, matching the check in
        // setAsRingtone.
        if (this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio203130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The permission is checked again because the user
        // may return without granting it. On success the stored action continues to the storage
        // permission step, and on failure it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // The toolbar buttons and the shuffle and repeat indicators all route here by view id.
        switch (view.getId()) {
            case R.id.play: {
                // Play hands our list to the service and asks for the playlist's current index, or
                // 0 without a playlist, naming player type 3 in the intent.
                if (this.audioService == null) break;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio203130.eventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio203130");
                break;
            }
            case R.id.pause: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case R.id.stop: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // While the service plays our list it moves the track itself; otherwise only the local
            // current index moves back, and rows are redrawn to show the new selection.
            case R.id.prev: {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                // Previous and next with no playlist end in the error toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                // The toggle reads the stored mode rather than the playlist field, so it follows
                // the last saved choice.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                // Without a playlist the mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 means no playlist index and goes to the base class.
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    // Ringtone-type actions need write-settings access first, then storage
                    // permission. Each step stores request code and index so its asynchronous
                    // result can resume the action.
                    case 1: {
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        // A disallowed action still ends at the return true below, so the menu
                        // selection is consumed.
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String nowPlayingText = this.describeItem(audioItem);
                                    // Same fallback as the toolbar share: an empty description
                                    // becomes listening_to with the activity title from
                                    // ThemeResolver.
                                    String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, ThemeResolver.getActivityTitle(this, this.activityIndex)) : nowPlayingText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist == null) {
                                    return true;
                                }
                                AudioItem audioItem = this.playlist.getItem(index);
                                // Download-and-play needs a downloadable, non-live item; otherwise
                                // the selection is consumed without effect.
                                if (audioItem == null || !audioItem.isDownloadable() || audioItem.streamType.isLiveStream()) {
                                    return true;
                                }
                                // Fresh request codes keep these PendingIntents apart from earlier
                                // ones built from the same intents. With flags 0 a matching
                                // PendingIntent would be reused and keep its old extras.
                                int playRequestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_MANAGER_PREFIX", Radio203130_PlaylistManager.actionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio203130_PlaylistManager.createLoadIntent(this, "Radio203130_playlist.json");
                                // The nested load PendingIntent lets the player service reload
                                // this screen's playlist file when the download finishes and
                                // playback starts.
                                playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (this.cacheService != null) {
                                        // A bound cache service downloads directly and fires the
                                        // play intent afterwards; otherwise a DOWNLOAD intent with
                                        // AUTOPLAY carries the same PendingIntent to the cache
                                        // service.
                                        this.cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            case 12: {
                                if (this.playlist == null) {
                                    return true;
                                }
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        // Queues a download with no auto-play, by the bound
                                        // service or by a DOWNLOAD intent with AUTOPLAY false.
                                        this.cacheService.queueDownload(audioItem.url, false);
                                        return true;
                                    }
                                    intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                    return true;
                                }
                                return true;
                            }
                            case 13: {
                                if (this.playlist == null) {
                                    return true;
                                }
                                if (this.cacheService == null) {
                                    return true;
                                }
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem == null) {
                                    return true;
                                }
                                // Cancelling needs the bound cache service; without it the
                                // selection is consumed with no effect.
                                this.cacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                            case 14:
                            case 15: {
                                this.playTrack(index);
                                break;
                            }
                            case 16: {
                                // Pause and stop (groups 16 and 17) act only when the service
                                // holds our list and the row is the current item; other rows do
                                // nothing.
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoAdvance(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                                return true;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoAdvance(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                                return true;
                            }
                            case 18: {
                                if (this.audioService == null) {
                                    return true;
                                }
                                if (this.playlist == null) {
                                    return true;
                                }
                                // Resetting progress seeks the service to 0 when the row is the
                                // current item of our list and clears the stored progress in the
                                // cache. Rows are redrawn only if something was reset.
                                boolean reset = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoAdvance(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getItemUrl(index), 0);
                                    }
                                    reset = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemUrl(index), 0);
                                    reset = true;
                                }
                                if (!reset) return true;
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter == null) return true;
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            case 19: {
                                if (this.playlist == null) return true;
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem == null) return true;
                                if (this.cacheService != null) {
                                    // Deletes the cached file through the bound service, or by a
                                    // DELETE intent to the cache service when unbound.
                                    this.cacheService.deleteCachedFile(audioItem.url);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                                return true;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        // Only cases that break out of the inner switch reach here, namely
                        // download-and-play and plays (groups 14 and 15), and each is recorded as
                        // a play event.
                        Radio203130.eventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio203130");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // pendingItem must be set before showDialog(3), because onPrepareDialog starts the
                // fetch from it.
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.streamType.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager must exist before onStart registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio203130_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub swaps in the radio control bar. If inflation returns nothing the stub is
            // hidden, and the lookups below find no buttons.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their
            // own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since it is used without a null check.
        // setHasFixedSize tells the RecyclerView that content changes do not resize the view
        // itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.activityIndex == -1) {
            this.activityIndex = ThemeResolver.getActivityIndex(this);
        }
        int gettingTrackInfo = 0;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These bundle keys must match the ones written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // gettingTrackInfo marks a track info fetch that was in progress when state was saved. It is read
            // again below when choosing the playlist max age.
            gettingTrackInfo = this.pendingItem != null ? 1 : 0;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored status text goes to the title view straight away, before any
                // service state arrives.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = this.getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // Both extras are read from the launching intent. A notification launch is treated as
            // returning to existing playback.
            this.autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch (no saved bundle) that did not come from a
        // notification; a rotation or a notification tap does not restart playback.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the list to the receiver.
        if (!Radio203130_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether a manager-backed playlist is needed.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio203130_track_types, R.array.Radio203130_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                // On a plain start the stored playlist may be up to one day old. While the info
                // dialog is shown or a fetch was pending, the max age passed is 0.
                if (!this.showingTrackInfo && gettingTrackInfo == 0) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                Intent intent = new Intent("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.action.LOAD", null, this, Radio203130_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Radio203130_playlist.json");
                intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // LOAD answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
                // receiver expand the list.
                this.startService(intent);
            } else {
                // A plain list is built straight from the four resource arrays and shown at once,
                // with no manager or file involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Radio203130/radio_playlist_411771_451595_203130";
                builder = builder.addResources(this, R.array.Radio203130_track_files, R.array.Radio203130_track_titles, R.array.Radio203130_track_descriptions, R.array.Radio203130_track_types);
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed here; after
            // recreation they already came from the bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio203130_track_types, R.array.Radio203130_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // The spinner is shown only for an expand in progress, not for a load.
            if (Radio203130_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // STREAM_MUSIC makes the volume keys change media volume while this
        // screen is open.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display's rotation is recorded once at creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to read the colour from the theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 3 is the indeterminate progress shown while info loads, and id 2
        // falls through to the track info dialog built after the switch. onPrepareDialog fills
        // both each time they are shown.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next showDialog(3) creates it again.
                        if (Radio203130.this.infoTask != null) {
                            Radio203130.this.infoTask.cancel(true);
                            Radio203130.this.infoTask = null;
                            Radio203130.this.pendingItem = null;
                            Radio203130.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                // Both OK and cancel clear showingTrackInfo, so the dialog is not marked for
                // restoring after recreation.
                Radio203130.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio203130.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured when the refresh action is kept, and a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach a destroyed activity;
        // the service reference is dropped without unbinding, which onStop handles.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean consumed;
        switch (menuItem.getItemId()) {
            // This screen keeps no current-track position, so the item only explains that in a
            // toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio203130.eventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio203130");
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat mode items need a playlist; without one they are not consumed and go to
                // the base class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends a remote item's URI. Without a current track it describes
            // the playlist's current item, and with neither it falls back to listening_to with
            // ThemeResolver.getActivityTitle.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, ThemeResolver.getActivityTitle(this, this.activityIndex)) : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                consumed = true;
                break;
            }
            // Shuffle items change the mode without a toast, and consumed stays false, so the base
            // class also receives the item.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent only with a bound service but is consumed in either case.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        if (!consumed) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row, player state and current index are on disk
        // before the activity can be stopped or killed.
        this.savePlaybackState();
        // retainingConfig is set in onRetainCustomNonConfigurationInstance and reset here.
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, station info, description) is shown with its heading
        // and divider only when its text is non-empty; otherwise all three are hidden with GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post because the ScrollView has no layout
                        // yet while the dialog is being prepared; scrolling earlier would have no
                        // effect.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio203130.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item. Live streams use a metadata task
            // unless the URL last failed, files use a tag task, and a missing item closes the
            // dialog with a toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (this.hasNewMetadata(item.url)) {
                        this.pendingItem = item;
                        // The listener shows the result and keeps a station whose status page
                        // fails for good in lastBadHtml.
                        MetadataTask metadataTask = new MetadataTask(new Radio203130ResultListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(item.url);
                        return;
                    }
                    // A station whose URL last failed skips the network and runs the pending info
                    // task on the handler instead.
                    this.handler.post(new Radio203130PendingInfoTask(this, item));
                    return;
                }
                this.pendingItem = item;
                // For files the item's fields and its tags are shown; the station section stays
                // hidden.
                TrackInfoCallback infoHandler = new Radio203130TrackInfoCallback(this, item);
                // Asset items are opened from the APK. AssetManager.openFd throws for compressed
                // assets, which lands in the IOException branch.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // The playlist's audio folder is prefixed when set, so folder "audio" and
                        // URL "a.mp3" open "audio/a.mp3"; otherwise the URL is used as the asset
                        // path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        // On failure the markers are cleared, and the dialog removal and error
                        // toast are posted so they run after prepare returns.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Radio203130.this.removeDialog(3);
                                    Toast.makeText(Radio203130.this, Radio203130.this.getString(R.string.error_could_not_open_audio_file, item.url), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read by URL in a remote info task with the same
                // callback.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoHandler);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(item.url);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio203130.this.removeDialog(3);
                        Toast.makeText(Radio203130.this, R.string.error_no_audio_file_selected, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, which counts as denied here.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from the pending field set before the prompt, not from the
                    // callback arguments.
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // The pending pair is cleared for every request code, including ones handled by the base
        // class, and whether or not permission was granted.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ad refresh on restart applies only to screens with an expandable playlist.
        if (this.playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only when present, so onCreate reads null and sees no fetch in
        // progress.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog reopens at
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is reread from preferences on each start.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The bind uses a START intent naming player type 3; BIND_AUTO_CREATE keeps the service
        // alive while bound even if nothing else started it.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev451595.app411771.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE makes binding create the service if it is not
            // running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is checked for null, so repeated onStart calls without onStop do not
        // register twice; onStop unregisters and nulls them.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev451595.app411771.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Updates the controls from a service that may already be bound before its broadcasts
        // arrive.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (this.playlistExpandable && !Radio203130_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only if bound; both flags reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and reloads the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none, and the bar keeps its background; the text colour is applied
        // either way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev451595.app411771.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Turns playlist manager replies into screen updates: a loaded or expanded list is adopted and
     * shown, a missing file triggers expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceTakesPlaylist = false;
                // The service's fit is judged against the old playlist before it is replaced
                // below: the service takes the new list only if it had none or held this same
                // list.
                if (Radio203130.this.audioService != null && (Radio203130.this.audioService.getPlaylist() == null || Radio203130.this.audioService.getPlaylist().isSamePlaylist(Radio203130.this.playlist))) {
                    serviceTakesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio203130.this.getPlaylistMode();
                // The manager hands back the list through its static slot; a null slot leaves the
                // screen unchanged.
                Playlist playlist = Radio203130_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio203130.this.playlist = playlist;
                    // After a load, repeat is set to OFF and shuffle to the stored mode, whatever
                    // the file held.
                    Radio203130.this.playlist.repeatMode = repeatMode;
                    Radio203130.this.playlist.shuffleMode = shuffleMode;
                    Radio203130.this.syncWithServicePlaylist(Radio203130.this.playlist);
                    Radio203130.this.refreshList();
                    // The loaded list is saved again right away, so the file reflects the modes
                    // just applied and the synced position.
                    Radio203130.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Radio203130.this.audioService.setPlaylist(Radio203130.this.playlist);
                        Radio203130.this.audioService.playerType = 3;
                    }
                    Radio203130.this.refreshPlaybackUi();
                    if (Radio203130.this.audioService != null && Radio203130.this.isPlayingOurPlaylist() && Radio203130.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio203130.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = false;
                if (Radio203130.this.audioService != null && (Radio203130.this.audioService.getPlaylist() == null || Radio203130.this.audioService.getPlaylist().isSamePlaylist(Radio203130.this.playlist))) {
                    serviceTakesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio203130.this.getPlaylistMode();
                Playlist playlist = Radio203130_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio203130.this.playlist = playlist;
                    Radio203130.this.playlist.repeatMode = repeatMode;
                    Radio203130.this.playlist.shuffleMode = shuffleMode;
                    Radio203130.this.syncWithServicePlaylist(Radio203130.this.playlist);
                    Radio203130.this.refreshList();
                    if (serviceTakesPlaylist) {
                        Radio203130.this.audioService.setPlaylist(Radio203130.this.playlist);
                        Radio203130.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                Radio203130.this.stopRefreshSpinner();
                return;
            }
            if ("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            String status;
            if ("com.mivorio.dev451595.app411771.Radio203130.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS")) != null) {
                // The status string must name a PlaylistStatus, or valueOf throws. Loading and
                // saving errors fall out of the switch with no action.
                switch (PlaylistStatus.valueOf(status)) {
                    default: {
                        return;
                    }
                    case ERROR_EXPANDING: {
                        Radio203130.this.stopRefreshSpinner();
                        return;
                    }
                    case ERROR_LOADING: 
                    case ERROR_SAVING: 
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so this screen's controls
            // follow only its own stations.
            if (!Radio203130.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATE");
                intent.getIntExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for an unknown
                // string and a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    default: {
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the seek bar, time label and buttons, ends blinking with
                        // the label visible, and blanks the title unless it already shows the
                        // no_track text.
                        if (Radio203130.this.seekBar == null) {
                            Radio203130.this.seekBar = (SeekBar)Radio203130.this.findViewById(R.id.seekbar);
                        }
                        if (Radio203130.this.seekBar != null) {
                            Radio203130.this.seekBar.setProgress(0);
                        }
                        Radio203130.this.setTimeText("0:00");
                        Radio203130.this.updatePlaybackControls(false);
                        if (Radio203130.this.blinker != null && Radio203130.this.timeCurrentView != null) {
                            Radio203130.this.blinker.stop();
                            Radio203130.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio203130.this.statusText != null && !Radio203130.this.statusText.equals(Radio203130.this.getString(R.string.no_track))) {
                            Radio203130.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Radio203130.this.refreshPlaybackUi();
                        Radio203130.this.updatePlaybackControls(true);
                        if (Radio203130.this.blinker != null && Radio203130.this.timeCurrentView != null) {
                            Radio203130.this.blinker.stop();
                            Radio203130.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        Radio203130.this.updatePlaybackControls(false);
                        if (Radio203130.this.blinker == null) break;
                        Radio203130.this.blinker.start();
                        break;
                    }
                    // Preparing shows the service's title and the pause button straight away and
                    // resets the time to zero.
                    case Preparing: {
                        if (Radio203130.this.audioService != null) {
                            Radio203130.this.setTrackTitle(Radio203130.this.audioService.getTrackTitle());
                        }
                        Radio203130.this.updatePlaybackControls(true);
                        if (Radio203130.this.blinker != null && Radio203130.this.timeCurrentView != null) {
                            Radio203130.this.blinker.stop();
                            Radio203130.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio203130.this.seekBar != null) {
                            Radio203130.this.seekBar.setProgress(0);
                        }
                        Radio203130.this.setTimeText("0:00");
                    }
                }
                // Every state change redraws all rows, so each row can show whether it is current.
                RecyclerView.Adapter adapter = Radio203130.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio203130.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
                        Radio203130.this.seekBar.setProgress(position);
                        Radio203130.this.setTimeText(TimeFormatter.format(position));
                        return;
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
                        Radio203130.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                }
                if ("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A text arriving while the service
                    // is stopped is blanked instead, unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio203130.this.audioService != null && Radio203130.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio203130.this.statusText != null && !Radio203130.this.statusText.equals(Radio203130.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio203130.this.getString(R.string.no_track);
                    }
                    Radio203130.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if ("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                String errorText;
                // An error message replaces the title; an ERROR broadcast without one changes
                // nothing.
                if ("com.mivorio.dev451595.app411771.broadcast.ERROR".equals(action) && (errorText = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE")) != null) {
                    Radio203130.this.setTrackTitle(errorText);
                    return;
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item on a worker thread and reports whether any
     * entry changed. owner must be assigned before execute, since every step reads it without a
     * check.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Radio203130 owner;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Both cache policy checks are read once per run and applied to all items.
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean downloadAllowed = CachePolicy.shouldResumeQueuedDownloads();
                if (this.owner.audioService != null) {
                    boolean playingOurs = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in as the
                    // current item, so isSameAs matches nothing.
                    AudioItem currentItem = playingOurs ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                // A ready entry whose file is gone, or whose storage is
                                // unavailable, loses its ready flag.
                                if (cacheItem.ready) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.filename))) {
                                        this.owner.cacheService.setReadyFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filename)) {
                                        this.owner.cacheService.setReadyFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the cache item fetched before the
                                // updates above, so it may predate them.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads resume only when policy allows, and only for
                                // downloadable non-live items.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(audioItem.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingOurs || !isCurrent)) {
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged and moves to the next item.
                            if (playingOurs && isCurrent) {
                                CacheItem.CacheStatus playbackStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.owner.cacheService.setStatus(url, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                if (cacheItem.ready) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setReadyFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filename)) {
                                        this.owner.cacheService.setReadyFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread and redraws rows only for a run that was not
            // cancelled and changed something.
            if (!this.isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

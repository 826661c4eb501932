/*
 * Shows one podcast's episodes in a list and lets the user play, stream, download, delete, rewind
 * and share them through a bound AudioService and AudioCacheService. onCreate either asks
 * Podcast34676_PlaylistManager to load the saved JSON playlist or, when the resource arrays
 * describe nothing to expand, builds the playlist from them directly. The manager answers with
 * local broadcasts that replace the playlist field and hand it to the audio service when that
 * service holds the same playlist. onStart binds both services and registers four receivers, and
 * onStop releases them again. CacheSyncTask reconciles cache entries with files on disk and with
 * the player state, while a per-row context menu and a managed track info dialog complete the
 * screen.
 */
package com.mivorio.dev451595.app411771;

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
import android.content.res.AssetFileDescriptor;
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
 * Besides extending the activity base, it acts as the adapters' click and context listener;
 * refreshAdapter passes this activity as the first three PlaylistAdapter constructor arguments, so
 * row events come back to this class.
 */
public class Podcast34676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextListener {
    /**
     * Ids for the managed dialogs: showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them to build either the track info view or the indeterminate
     * progress shown while the info is fetched.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while buildContextMenu
     * stores the row position as the item id, so the group id says what to do and the item id says
     * to which track.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    // Permission request codes, also used as the pending sound type selector
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Bound service instance, taken from the binder in audioConnection; it stays null until that
     * callback runs, so handlers that need it check for null first and otherwise do nothing.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop; while it is null, the download and delete
     * actions fall back to sending intents straight to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * -1 means not yet resolved; onCreate fills it through ThemeResolver, and the share actions
     * use it to fall back on the activity title when no track text is available.
     */
    int activityIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track info dialog is up; it is saved with the instance state, cleared by the
     * dialog's OK and cancel handlers, and when restored it changes the maximum age onCreate sends
     * with the LOAD request.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist can be expanded from a feed and is kept across recreation.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private Toast toast = null;

    /**
     * serviceStarted and cacheStarted stop onStart from binding a second time while a bind is
     * still in flight; onStop resets each one when it unbinds the matching service.
     */
    private boolean serviceStarted = false;
    private boolean cacheStarted;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run before the menu item exists; it is saved under
     * StartProgressWhenActionReady so a recreated activity starts the spinner again once the menu
     * is built.
     */
    private boolean refreshPending;
    /**
     * Whether the resource arrays name a feed to expand, per Playlist.isExpandable; it selects
     * between the LOAD request and the direct build in onCreate, and decides whether onStop saves
     * and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshAdapter or onServiceConnected that finds both the playlist
     * and the service ready plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;

    protected LinearLayoutManager layoutManager;

    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is active.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Builds the PendingIntent that, when fired, starts AudioService with a PLAY action for
     * trackIndex. The intent also carries a second PendingIntent asking the playlist manager to
     * load the saved JSON file, plus the manager's action prefix, so the service has a way to get
     * the playlist back. With flags 0, getService returns an existing PendingIntent whose request
     * code and intent match, keeping its old extras, so extras differ only across request codes;
     * download-and-play passes a code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context appContext, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent originalIntent = new Intent("com.mivorio.dev451595.app411771.audio.action.PLAY", null, appContext, AudioService.class);
        originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
        // Same player type value that this activity writes to audioService.playerType whenever it
        // hands the service a playlist.
        originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_ID", playlist.id);
        }

        // Add information to use to restore playlist
        originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_MANAGER_PREFIX", Podcast34676_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.TITLE", title);
        }

        // The load request names the same JSON file that expandPlaylist and savePlaylist write,
        // and takes its own request code from RequestCodes.next().
        Intent receivePlaylistIntent = Podcast34676_PlaylistManager.createLoadIntent(appContext, "Podcast34676_playlist.json");
        PendingIntent receivePlaylistPendingIntent = PendingIntent.getService(appContext, RequestCodes.next(), receivePlaylistIntent, 0);
        originalIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_LOAD_INTENT", receivePlaylistPendingIntent);

        // Download-and-play hands this to the cache service along with the download request.
        return PendingIntent.getService(appContext, requestCode, originalIntent, 0);
    }

    private int toolbarColor;

    /**
     * Builds the share text for one item: the title, then artist, album and a formatted
     * publication date in parentheses, then the URL, all wrapped in the listening_to string. For
     * example title Ep 5, artist Host, album Show and a year string DateParser cannot read give
     * listening_to of Ep 5 (Host, Show) u for URL u. With no title the URL alone is used, and with
     * a null item or an empty URL the format receives an empty string.
     */
    private String buildTrackLabel(AudioItem currentItem) {
        String trackLabel = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // pubDate is parsed and printed as an abbreviated date, not a year; an unreadable one is left out.
                            Date published = DateParser.parse(year);
                            if (published != null)
                            title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date published = DateParser.parse(year);
                            if (published != null)
                            title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date published = DateParser.parse(year);
                        if (published != null)
                        title += DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty on this branch, so the URL always follows it after one
                // space.
                trackLabel = (title.length() > 0 ? title + " " : title) + currentItem.url;
            } else {
                String trackUrl = currentItem.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackLabel = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The request code and row waiting on a permission prompt or the system settings screen, so
     * onRequestPermissionsResult and onActivityResult know what to set; -1 in both means nothing
     * is pending, and the flow clears them once a request completes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Static switch checked in buildContextMenu before offering the two download entries; cancel,
     * stream and the other entries do not depend on it.
     */
    private static boolean showDownloadActions = true;

    private PlayMode playerMode = PlayMode.STREAM;

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. If it is missing the method returns early, either after a rationale dialog or
     * straight after requesting it, and onRequestPermissionsResult finishes the job with the
     * stored track index. The request code doubles as the sound type selector:
     * REQUEST_NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION, both here and in the
     * permission result.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has denied the permission before;
            // accepting the rationale then issues the same request as the branch below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write external storage
                                ActivityCompat.requestPermissions(Podcast34676.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            // Cancel shares this listener with OK, so it lands here along with any
                            // other button and clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing by back or an outside touch also drops the pending request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Request permission to write external storage
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // The result arrives later in onRequestPermissionsResult with requestCode, which
                // must be one of the three REQUEST_ values to be acted on.
                return;
            }
        }
        // Reached only with the permission already granted; an unknown request code matches no
        // case and just clears the stored state below.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the user, through the shared confirm dialog, to let this app modify system settings. OK
     * opens the system screen with MODIFY_SYSTEM_SETTINGS_REQUEST, and onActivityResult then
     * checks canWriteSettings and resumes setRingtoneWithPermission with the stored request code
     * and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev451595.app411771"));
                        startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * trackInfoTask is the running lookup for the info dialog, kept so the progress cancel and
     * onDestroy can stop it; pendingTrackItem is the item being looked up and is saved as
     * GettingTrackInfo, so a recreated activity knows a lookup was under way.
     */
    InfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings are what onPrepareDialog puts in the dialog; they are filled by
     * showTrackInfo or restored from the saved state, and an empty or null one hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read from the view in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL compared in isDifferentFromLastHtml: a live stream whose URL equals it skips the
     * metadata fetch. Declared volatile, so reads on the main thread see the most recent write
     * from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Ends a lookup and shows its result; posting to mainHandler puts the dialog work on the main
     * thread, whichever thread calls this. The task fields are cleared first so
     * onSaveInstanceState no longer records a lookup in progress. The title gets the stream's song
     * title appended after two line separators, and the Shoutcast section lists status, listeners,
     * peak, maximum and bitrate one per line. Artist, album and year are blanked, which hides
     * those sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Done with the show dialog task
        pendingTrackItem = null;
        trackInfoTask = null;
        if (mainHandler != null) {
            // Run this on the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Compared by identity with ShoutcastInfo.empty(), the value onPrepareDialog
                    // passes when it skips the fetch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        String rawTitle = info.getSongTitle();
                        if (rawTitle.length() > 0) {
                            trackInfoTitle += eol + eol + rawTitle;
                        }
                        // Shoutcast status message
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // A non-zero status reads as online. Example: status 1 with 12 current and
                        // 9 unique listeners gives the online line, then the
                        // metadata_current_listeners text formatted with 12 and 9.
                        shoutcast = status + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * OK and Cancel share eventHandler and are told apart by its which argument; cancelHandler
     * covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener	eventHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog dialog = alert.setMessage(message).setPositiveButton(android.R.string.ok, eventHandler).setNegativeButton(android.R.string.cancel, eventHandler).setOnCancelListener(cancelHandler).create();
        dialog.show();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; any other URL, including every non-null
     * one while lastBadHtml is null, gives true and lets onPrepareDialog fetch metadata.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The look-up is over: a saved state no longer restarts it.
     */
    void clearTrackInfo() {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    /**
     * A new info dialog starts scrolled to the top; onPrepareDialog fills its views from the
     * fields.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the info dialog is shown: onCreateDialog makes it and onPrepareDialog
     * fills it.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Reacts to AudioService broadcasts for this screen's playlist only; while the service holds
     * another playlist, the seek bar, title and rows here stay as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only process intents for the current playlist
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // Rows draw their play state from the playlist and cache, so a state change just
            // redraws the list.
            if ("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast34676.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time label both take the broadcast position; after onStop
                // the seek bar is null and the update is skipped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.broadcast.ERROR".equals(action)) {
                // An error replaces the track title text through setStatusText, which also keeps
                // it for the saved state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Records the text for onSaveInstanceState and shows it in the track title view. The view is
     * looked up lazily because onStop and playTrackAt drop the cached reference; if the layout
     * lacks it, only the field is updated.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the current-time label.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Unlike the audio receiver it is not limited to the
     * active playlist, since download state is kept per URL; the deletion toast is filtered by
     * this playlist's URLs instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status updates include status changes and progress changes
                RecyclerView.Adapter adapter = Podcast34676.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for a URL that belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast34676.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen selects in cacheConnection and onStart
                // trigger a new sync and a redraw; loads of other cache files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast34676_cache.dat")) {
                        requestCacheSync();
                        RecyclerView.Adapter adapter = Podcast34676.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with text are shown as long toasts; null or empty messages are
                // dropped.
                String errorMessage = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast34676.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests. A loaded or
     * expanded playlist replaces the playlist field, gets repeat OFF and the current shuffle mode,
     * takes over the service's position, refreshes the adapter and, if this screen's playlist was
     * the one in the service, is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive must be computed before the field playlist is replaced below. Once the
                // new playlist is assigned, isSamePlaylist() would compare against it rather than the one
                // the service held when the broadcast arrived.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static holder rather than the
                // broadcast, so the playlist is read from there; a null result leaves everything
                // unchanged.
                Playlist currentPlaylist = Podcast34676_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the current index and player state from the service's copy before the
                    // adapter redraws.
                    setCurrentPlaylistFromService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // isActive also holds when the service has no playlist at all, so a fresh
                    // service receives the loaded one.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the feed from the resource arrays; that
                // request's answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set the current playlist from the service
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // As in the loaded branch, isActive was taken before the field is replaced below.
                Playlist currentPlaylist = Podcast34676_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromService(playlist);
                    // No save follows here: expandPlaylist already asked the manager to save after
                    // expanding.
                    refreshAdapter();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist stops here on success, and in the
                // ERROR_EXPANDING case below on failure.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant and throws
                    // IllegalArgumentException for any other string. Only expansion errors are
                    // reported to the user.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            Toast.makeText(Podcast34676.this, R.string.error_reading_feed, Toast.LENGTH_LONG).show();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a new CacheSyncTask and keeps it in cacheSyncTask so onStop can cancel it.
     */
    private void requestCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Makes trackIndex current, then asks the service to play it. A non-negative value from
     * getProgress is passed as SEEK_TO, so playback resumes where it stopped. Nothing happens
     * when the adapter has no item at that index or the service is not bound.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem audioItem;
        if (playlist != null) {
            // The index moves before the checks below, so it changes even when the adapter has no
            // item there or the service is unbound.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) Podcast34676.this.recyclerView.getAdapter());
        audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoAdvance(true);
            // The play action comes from the service itself, and the intent goes through
            // startService, so the service keeps running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Saved progress for this URL from the cache; for example 90000 is sent as SEEK_TO
                // 90000, while a negative value sends no SEEK_TO.
                int seekTo = cacheService.getProgress(audioItem.url);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Drops the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;
            // After onStop the service is unbound; binding again here makes onServiceConnected
            // refresh audioService, and serviceStarted keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and, for a ringtone only, that the device has telephony;
     * each failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist's
     * audio folder and the RingtoneManager type, and SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneOrAlarm(int trackIndex, int type) {
        String sdState = android.os.Environment.getExternalStorageState();
        if (!android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.streamType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // A device without telephony cannot take a ringtone
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone, so only a device reporting
                    // PHONE_TYPE_NONE is refused a ringtone.
                    boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the failure toasts; any
     * other type throws, and setRingtoneOrAlarm only ever receives those three.
     */
    private String getSoundTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Lower-cases the category and appends a suffix: Podcast gives podcast_event.
     */
    private static String buildEventName() {
        String category = "Podcast";
        String eventName = category.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Requests a fresh expansion of the feed. The manager's static current playlist is first set
     * to an empty shell carrying the id, type, shuffle and repeat modes and the episode class
     * name; the EXPAND intent then names the resource arrays and the JSON file to save into. The
     * answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34676_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the playlist onCreate builds directly from resources.
        builder.playlistId = "Podcast34676/podcast_playlist_411771_451595_34676";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev451595.app411771.Podcast34676_Episode";
        Podcast34676_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34676_track_files);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34676_track_titles);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34676_track_descriptions);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34676_track_types);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Podcast34676_playlist.json");
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position and then, once both the
     * playlist and the audio service exist, runs any pending autoplay. A track index from the
     * AutoPlayTrack extra plays when the service is stopped, or paused on a different playlist,
     * and is cleared either way so it runs once. Example: autoPlayTrack 3 while the service is
     * paused on this same playlist plays nothing and resets autoPlayTrack to -1. Without an index,
     * autoPlayPending plays track 0 under the same condition.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as listener and the row layout;
        // later calls keep the adapter, swap in the new playlist, and pass the cache API only when
        // one is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast34676));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        // listIndex is the first fully visible row that savePreferencesState wrote, or 0 on a
        // first run.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean replacing;
            if (autoPlayTrack >= 0) {
                replacing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !replacing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay requested this returns here; autoPlayPending is already false
                // on this path.
                if (!autoPlayPending) {
                    return;
                }
                replacing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !replacing)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index, in this activity's private preferences.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // The preferences are saved to a file in the private storage area
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; it gates the audio receiver and the prev and next buttons.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code for the system settings screen; onActivityResult matches on it.
     */
    private static final int MODIFY_SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * @return true if the app may modify system settings (always true before Marshmallow)
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Brings the service's position into currentPlaylist and then makes currentPlaylist the
     * service's playlist. When the service holds a different object for the same playlist, its
     * current index is trusted only if the item at that index is the service's current item;
     * otherwise that item is searched in currentPlaylist, first as an item and then by URL.
     * Example: the service's index 4 no longer matches its current item, which is found at 6 here,
     * so the index becomes 6. A different playlist in the service returns early and is not
     * replaced.
     */
    private void setCurrentPlaylistFromService(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    int serviceAudioIndex = servicePlaylist.getCurrentIndex();
                    if (serviceAudioIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceAudioIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceAudioIndex = currentPlaylist.indexOf(currentItem);
                            if (serviceAudioIndex == -1) {
                                serviceAudioIndex = currentPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            serviceAudioIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the current index as it was.
                    if (currentPlaylist.isValidIndex(serviceAudioIndex)) {
                        currentPlaylist.setCurrentIndex(serviceAudioIndex);
                    }
                }
                // Player state is copied even when the service already holds this exact object.
                currentPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist yet, which hands it this one.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * refreshPending stays true only when the menu item does not exist yet. onCreateOptionsMenu
     * sees the flag and calls this again once the refresh item is found.
     */
    private void updateRefreshAnimation() {
        refreshPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
    }

    /**
     * Clears refreshPending too, so a later onCreateOptionsMenu does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Publishes the playlist through the manager's static holder and asks the manager to write it
     * to the JSON file; the manager answers with PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING,
     * and the receiver acts on neither.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.action.SAVE", null, this, Podcast34676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Podcast34676_playlist.json");
        Podcast34676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the playlist and persists its name under
     * REPEAT_MODE. A non-empty message is shown in one reused Toast, so quick repeated taps update
     * the same toast's text; the options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev451595.app411771.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path for it; CacheSyncTask calls it from its background thread, which keeps these file
     * checks off the main thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
    }

    private AudioCacheApi cacheSnapshot;
    /**
     * Receives the AudioService instance through the binder's service reference. The service takes
     * this screen's playlist if it has none or an empty one; if it holds the same playlist, this
     * screen adopts the service's object so both share one index and state; a different playlist
     * is left alone. Then a cache sync runs, a pending autoplay starts, and the menu is rebuilt so
     * goto current track can appear.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            AudioBinder binder = (AudioBinder) serviceObject;
            Podcast34676.this.audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Set up the current playlist if necessary. The playlist would be necessary if this activity
            // was destroyed, then recreated, and the audio service was still running as a foreground
            // service with a notification.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoAdvance(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Set the current playlist based on the one used by the AudioService
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoAdvance(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)Podcast34676.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Sync the loaded playlist
                requestCacheSync();
                // Here autoplay plays regardless of the player's state, unlike refreshAdapter, and
                // clears both autoplay fields.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes, so the next playTrackAt binds again.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Receives the AudioCacheService instance, selects audio_cache.dat and calls loadIfNotFound
     * with this screen's own cache file, the two names the LOADED handler accepts. The adapter
     * then gets the cache API, and a sync reconciles the entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            AudioBinder binder = (AudioBinder) serviceObject;
            Podcast34676.this.cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast34676_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoAdvance(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast34676.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(Podcast34676.this.cacheService);
            }
            // Sync the loaded cache
            requestCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSnapshot = null;
            // Rows lose the cache API when the service disconnects, so they no longer reach the
            // disconnected service.
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast34676.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    private boolean serviceBound = false;
    private boolean blinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible; blinkOn changes only
     * when the view exists, so the pattern resumes where it stopped.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (Podcast34676.this.timeCurrentView != null) {
                Podcast34676.this.timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles the cache entries of this playlist's items on a background thread and reports
     * whether anything changed. A ready entry loses its ready flag when caching is off or its file
     * is gone; a DOWNLOADED entry that is not ready becomes ready if the file is there, otherwise
     * its status drops to NONE. Example: a DOWNLOADED episode whose file was deleted outside the
     * app turns NONE and marks the result dirty. With the audio service bound it also resumes
     * queued downloads and aligns play statuses.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.shouldResumeQueuedDownloads();
                if (audioService == null) {
                    int size = playlist.size();
                    // isCancelled is checked per item, so onStop's cancel stops the loop between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.ready) {
                                    if (!cacheEnabled || !isCachedFileAvailable(cacheItem.filename)) {
                                        cacheService.setReadyFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.filename)) {
                                        cacheService.setReadyFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // isCurrent is only read together with active, so its value does not matter
                    // when another playlist is active and AudioItem.empty() stands in for the
                    // current item.
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.ready) {
                                    if (!cacheEnabled || !isCachedFileAvailable(cacheItem.filename)) {
                                        cacheService.setReadyFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.filename)) {
                                        cacheService.setReadyFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                // A QUEUED entry goes back to the download queue when the policy
                                // allows resuming, as long as the item is downloadable and not a
                                // live stream; PLAYING or STREAMING on any row other than the
                                // active current track turns into STOPPED.
                                CacheItem.CacheStatus originalStatus = cacheItem.status;
                                if (autoDownload && originalStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        // Ask the service to download the file asynchronously
                                        cacheService.queueDownload(item.url, false);
                                    }
                                } else if (originalStatus == CacheItem.CacheStatus.PLAYING || originalStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!active || !isCurrent) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The active current track takes STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused, whether or not it had a
                            // cache entry; a stopped service leaves it untouched.
                            if (active && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or one with no changes leaves the list alone; otherwise all rows
            // are redrawn.
            boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Copies the service position into the seek bar and time label, and reposts itself every 1000
     * ms only while the service reports playing, so the loop ends on its own once playback stops.
     * A position of -1 sets the progress to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with no Looper argument, so it runs posts on the thread that constructed the
     * activity, the main thread; showTrackInfo and the info error paths use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Each of these three must be true before the matching context menu action does anything;
     * share is on, and showShareAction pins the share item in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; cleared once played by
     * refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private String statusText;

    /**
     * Saves the info dialog's content and scroll, the lookup in progress, the refresh flags and
     * the status text; the keys must match those read in onCreate. The scroll is read from the
     * live view only while the dialog is showing, otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restores the saved dialog and flag state, reads any autoplay request and then obtains the
     * playlist. If the manager is not already loading, an expandable playlist is requested with a
     * LOAD whose maximum age is one day, and a fixed one is built directly from the four resource
     * arrays. If a load is already under way, no second request is sent, expandability is
     * recomputed only on a fresh start, and a running expansion restarts the spinner.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingSavedTrackInfo = false;

        // Used in onStart and onStop to register and remove the four receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34676_activity_title);

        // recyclerView and layoutManager are created here, before refreshAdapter can run below and
        // before any receiver touches the adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ThemeResolver.getActivityIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingSavedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup also counts as info on screen for the age check of the LOAD
            // below.
            if (pendingTrackItem != null) {
                showingSavedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again, so an error message survives recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            boolean fromNotification = false;
            // -1 when the extra is absent; refreshAdapter or onServiceConnected plays this track
            // later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast34676_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34676_track_types, R.array.Podcast34676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the playlist when it is older than one day, or always while track info is shown
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingSavedTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.action.LOAD", null, this, Podcast34676_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Podcast34676_playlist.json");
                loadIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadIntent);
            } else {
                // Without a feed the playlist comes straight from the resource arrays, with the
                // same id, type, modes and episode class that expandPlaylist uses, and the adapter
                // is attached at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Podcast34676/podcast_playlist_411771_451595_34676";
                builder = builder.addResources(this, R.array.Podcast34676_track_files, R.array.Podcast34676_track_titles, R.array.Podcast34676_track_descriptions, R.array.Podcast34676_track_types);
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev451595.app411771.Podcast34676_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved playlistExpandable and needRefreshAction are kept; only a
            // fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34676_track_types, R.array.Podcast34676_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast34676_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every pause stores the scroll position and player state, so refreshAdapter can scroll back
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferencesState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled, allowing interruption, and its item cleared before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Releases what onStart acquired. The playlist is saved while the field is still set, the
     * cache sync is cancelled before cacheService, which it reads, is set to null, and the adapter
     * loses the cache API before the cache is saved and unbound. Receivers are then unregistered
     * and view references dropped, so setStatusText and the seek bar updates look their views up
     * again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Podcast34676_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        // The cache is saved before unbinding, while cacheService still refers to the bound
        // service.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the system settings screen: with the permission granted and a request stored,
     * setRingtoneWithPermission runs again and still checks the storage permission; without it the
     * stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MODIFY_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the three request codes to their RingtoneManager types and sets the sound only when the
     * first result is granted; an empty result array, which the platform delivers when the request
     * is interrupted, counts as denied. The stored request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Reads the default play mode and acquires the services and receivers again after onStop. The
     * audio service is only bound, which creates it if needed, while the cache service is also
     * started so it outlives the binding. Each receiver is registered with the local broadcast
     * manager only when its field is null, which after onStop holds for all four.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Set up the audio service and connect to it
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev451595.app411771.audio.action.START", null,this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            // A cache connection that is still bound is told the same two files that
            // cacheConnection selects on first bind.
            cacheService.select("audio_cache.dat");
            cacheService.loadIfNotFound("Podcast34676_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev451595.app411771.AudioCache.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category still match;
            // broadcasts without categories match regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev451595.app411771.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev451595.app411771.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev451595.app411771.Podcast34676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen is reachable only while the material theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch was found, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Handles the transport buttons. Play gives the service this playlist and starts the current
     * index, and pause and stop go straight to the service. Prev and next move the service when
     * this playlist is active; otherwise they only move the playlist's cursor and redraw the rows.
     * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = buildEventName();
                    String label = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34676");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String text = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    View trackInfoView;

    /**
     * Opens the episode screen for a row; negative rows are ignored. The playlist is published
     * through the manager's static holder before the launch, and the launch goes through
     * AdLoader.showInterstitial wrapped in a DeferredIntent.
     */
    @Override
    public void openEpisode(int trackNumber) {
        if (trackNumber < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast34676_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", trackNumber);
        Podcast34676_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new DeferredIntent(this, intent));
    }

    /**
     * Fills a row's context menu, each entry storing the row position as its item id; without a
     * bound cache service only Share is offered. A remote downloadable episode not yet cached gets
     * download, cancel, stream and player entries by cache status; anything else gets Play, player
     * entries from the playlist's player state, and Delete when cached. Example: a remote episode
     * with status NONE that is not current shows Download and play, Download, Stream, Rewind if it
     * has saved progress, and Share.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Local items, non-downloadable ones and URLs already in the cache take the else
                // branch instead.
                boolean offerDownload = (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isInCache(item.url));
                if (offerDownload) {
                    if (showDownloadActions) {
                        boolean downloadable = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(item.url);
                            // Download is hidden while the episode is queued, downloading,
                            // downloaded or playing, and download-and-play additionally while it
                            // streams.
                            downloadable = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (downloadable) {
                            CacheItem.CacheStatus status = cacheService.getStatus(item.url);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean cancellable = false;
                    if (cacheService != null) {
                        if (cacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                            cancellable = true;
                        }
                    }
                    if (cancellable) {
                        menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean streamable = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.url);
                        // Stream is hidden while streaming, downloading, downloaded or playing.
                        streamable = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (streamable) {
                        menu.add(CONTEXT_MENU_GROUP_ID_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and the service-based rewind apply only to the current track of
                    // the active playlist; other rows get Rewind when the cache holds progress
                    // above 0.
                    boolean isCurrentTrack = false;
                    boolean isPlaylistActive = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlaylistActive) {
                        if (playlist.isCurrent(position)) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.url) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isCurrentTrack = false;
                    boolean isPlaylistActive = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlaylistActive) {
                        if (playlist.isCurrent(position)) {
                            isCurrentTrack = true;
                        }
                    }
                    // This branch reads the player state copied into the playlist, not the
                    // service: Play is offered unless this is the current track and it is Playing,
                    // Pause while Playing or Preparing, and Stop unless Stopped.
                    AudioService.PlaybackState state = playlist.playerState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.url) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for URLs in the cache.
                    if (item != null) {
                        if (cacheService.isInCache(item.url)) {
                            menu.add(CONTEXT_MENU_GROUP_ID_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu, with the row position taken from the item
     * id. Ringtone, notification and alarm go through the write-settings and storage permission
     * flow; download, cancel and delete call the cache service or, when it is not bound, send
     * intents to it; play, stream, pause, stop and rewind drive the audio service. Actions that
     * start playback log one analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            // Position was not set correctly
            return super.onContextItemSelected(menuItem);
        }

        // Set by the actions that start playback
        boolean logPlayEvent = false;

        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_INFO:
            {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    boolean isStream = item.streamType.isLiveStream();
                    // Only the item is stored here; showDialog leads to onPrepareDialog, which
                    // starts the lookup for pendingTrackItem.
                    pendingTrackItem = item;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    // With settings access the storage permission is checked next; without it the
                    // system settings screen comes first and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String trackLabel = buildTrackLabel(item);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, ThemeResolver.getActivityTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isDownloadable() || item.streamType.isLiveStream()) {
                    break;
                }
                int requestCode = RequestCodes.next();
                // The PendingIntent that plays this row is handed over with the download; a null
                // result stops here with a toast and without logging.
                PendingIntent autoPlayIntent = Podcast34676.createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (cacheService != null) {
                    cacheService.downloadFile(item.url, false, true, autoPlayIntent);
                } else {
                    // Without a bound cache service the same request goes by intent, with AUTOPLAY
                    // true and the PendingIntent as AUTOPLAY_INTENT.
                    Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", item.url);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                logPlayEvent = true;
                break;
            }
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
            {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isDownloadable() || item.streamType.isLiveStream()) {
                    break;
                }

                // A plain download is queued without autoplay.
                if (cacheService != null) {
                    cacheService.queueDownload(item.url, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", item.url);
                    intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    cacheService.cancelDownload(item.url);
                }
                break;
            }
            // Play and Stream take the same path; playTrackAt resumes from saved cache progress
            // when there is any.
            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_STREAM:
                playTrackAt(position);
                logPlayEvent = true;
                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:
            case CONTEXT_MENU_GROUP_ID_STOP:
            {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Acts only on the current track of the active playlist, with the intent action
                // chosen by the menu group.
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistActive && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoAdvance(true);
                    Intent intent = new Intent(menuItem.getGroupId() == CONTEXT_MENU_GROUP_ID_PAUSE ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_REWIND:
            {
                if (audioService == null || playlist == null) {
                    break;
                }
                // The active current track is sought to 0 in the service and its saved progress
                // reset; for other rows only the saved progress is reset, so the next playTrackAt
                // sends SEEK_TO 0.
                boolean invokeNotifyDataSetChanged = false;
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylistActive && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoAdvance(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                    }
                    invokeNotifyDataSetChanged = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUrl(position), 0);
                    invokeNotifyDataSetChanged = true;
                }
                if (invokeNotifyDataSetChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_DELETE:
            {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // A later DELETED broadcast for a URL of this playlist shows a toast through
                    // the cache receiver.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item.url);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev451595.app411771.extra.FROM_URI", item.url);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logPlayEvent) {
            String eventName = buildEventName();
            String label = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast34676");
        }
        return true;
    }

    /**
     * Builds each managed dialog once; the framework keeps it until removeDialog and calls
     * onPrepareDialog before each showing. The info view is inflated once and kept in
     * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll. OK
     * or cancel clears showingTrackInfo, so the saved state no longer marks the dialog as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert = alert.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return alert.create();
            // Cancelling the progress stops the lookup, clears the pending item and removes the
            // dialog, so the next request creates a fresh one.
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For track info it copies the stored strings
     * into the view, hiding the heading, divider and text of each empty section. For the progress
     * dialog it starts the lookup for pendingTrackItem: live streams fetch metadata, asset items
     * are read from the bundled file and other items remotely, each through a callback that holds
     * this activity and the item; with no item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post so it happens after the text is
                        // laid out; only the description section restores it.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    // A live stream URL equal to lastBadHtml skips the fetch and shows the item
                    // with empty stream info.
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Podcast34676ResultListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Podcast34676TrackInfoCallback(this, item);
                    // Asset items are read through an AssetFileDescriptor; everything else goes to
                    // RemoteInfoTask with the URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String audioFolder = playlist.audioFolder;
                            // Assets are opened relative to the playlist's audio folder: item
                            // ep1.mp3 with folder audio opens audio/ep1.mp3, while a null or empty
                            // folder uses the URL as is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                url = audioFolder + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // A file that cannot be opened ends the lookup here and posts a
                            // Podcast34676PendingInfoTask for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Podcast34676PendingInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, and the progress dialog is
                // removed on a later pass of the main loop.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto current track only when this playlist is in the service and has a current index;
     * supportInvalidateOptionsMenu after binding and after loads runs this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int audioIndex = playlist.getCurrentIndex();
                if (isPlaylistActive && audioIndex != -1) {
                    show = true;
                }
            }
            menuItem.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share action and keeps the refresh item only when needRefreshAction is set. Finding
     * the refresh item is what lets a pending spinner start: refreshPending, set earlier by
     * expandPlaylist or the saved state, is acted on here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Tell the Options Menu to not show the Share action item.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar and overflow items; handled stays false for anything not taken here, and
     * the superclass then decides.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
            {
                String trackLabel = "";
                // Share prefers the service's current track: its title, unless empty or the
                // no_track placeholder, followed by the item URL. Example: title Ep 5 and URL u
                // give listening_to of Ep 5, then a space and u. Without a track it uses the
                // playlist's current item through buildTrackLabel, and as a last resort the
                // activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ThemeResolver.getActivityTitle(this, activityIndex));
                }
                // Grab text to share.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.preferences:
                intent = new Intent(Podcast34676.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
            {
                // Opens the episode screen at this playlist's current index while the service
                // holds it, publishing the playlist through the manager first; with no active
                // current track a toast says so.
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int audioIndex = playlist.getCurrentIndex();
                    if (isPlaylistActive && audioIndex != -1) {
                        found = true;
                        intent = new Intent(Podcast34676.this, Podcast34676_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", audioIndex);
                        Podcast34676_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it once the refreshed list arrives.
                savePreferencesState();
                expandPlaylist();
                // Track the selection in analytics
                String eventName = buildEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34676");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Menu choices set the repeat mode silently, passing no toast text.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
}

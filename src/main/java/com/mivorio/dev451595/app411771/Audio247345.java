/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar with play, pause,
 * previous, next, a seek bar and shuffle and repeat indicators, and drives playback by sending
 * intents to a bound AudioService. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio247345_PlaylistManager, which answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Nearly every handler reads the shared
 * fields playlist, audioService and serviceBound. Per-track context actions open an info dialog,
 * set a ringtone through a chain of permission steps, share text or manage cached downloads.
 * Shuffle and repeat modes are stored in SharedPreferences and mirrored on both the activity's
 * playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * The activity is passed three times to the BasePlaylistAdapter it creates, so onItemClick and
 * onCreateItemContextMenu receive the row callbacks. Context menu choices then come back through
 * onContextItemSelected.
 */
public class Audio247345 extends MivorioActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ItemContextListener,
			BasePlaylistAdapter.ItemClickListener,
			BasePlaylistAdapter.ItemContextListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable uses it to test whether the
	 * "material" theme is active.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * -1 means not yet resolved. onCreate resolves it once through ThemeResolver, and the share
	 * actions use it to fetch the activity title as fallback text.
	 */
	int activityIndex = -1;

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatchColor of -1 means no swatch was found, so toolbarColor and the control bar
	 * background stay as they were. textColor is passed on unchanged, and applyToolbarTheme treats
	 * -1 as "derive from the theme".
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio247345_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm), used as the
	 * permission request code, so onRequestPermissionsResult can map a grant back to a ringtone
	 * kind. index is the playlist position. Both are parked in the pending fields until the
	 * request resolves, and -1 in either field means nothing is pending.
	 */
	private void requestStoragePermissionForRingtone(final int requestCode, int index) {
		// The values are parked before the permission check because the rationale dialog and
		// onRequestPermissionsResult both run after this method has returned and need the ringtone
		// kind and row index.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale case shows a custom confirm dialog first. OK forwards
			// pendingRequestCode to the system request, so the result arrives with the same code 1
			// to 3. Cancel, the negative button or backing out clears both pending fields, and
			// nothing more happens.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio247345.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// With no rationale needed, the system prompt is shown directly, and the decision
				// arrives in onRequestPermissionsResult under this requestCode.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
			// Without the permission the ringtone is not set here. It happens later in the result
			// callback, or never if the user declines.
			return;
		}

		// The permission is already held, so the kind is applied at once. For example, requestCode
		// 2 with index 5 calls setRingtone(5, TYPE_NOTIFICATION). An unknown code does nothing.
		switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after immediate use so that a later write-settings result does not replay this
		// request.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types and applies
		// them to the parked row index. An empty grantResults array, which the platform delivers
		// when the request is interrupted, counts as a denial, and a denial sets nothing and shows
		// no message.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Codes outside 1 to 3 belong to the superclass and are forwarded untouched.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		// Pending values are cleared for every code, so one permission answer can never trigger a
		// second ringtone change.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Managed dialogs: id 2 is the track information dialog and id 3 is the indeterminate progress
	 * dialog shown while metadata is fetched. onPrepareDialog fills or starts each one every time
	 * it is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int whichButton) {
												// Both the OK button and cancelling clear
												// showingTrackInfo, so a saved instance state will
												// not reopen the dialog and onPrepareDialog stops
												// refilling it.
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				return dialog;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Backing out of the progress dialog stops the running fetch with interruption
				// allowed and forgets the item. removeDialog discards the managed instance, so the
				// next showDialog(3) builds a fresh one. If no task is stored, nothing is
				// cancelled.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The item whose information is being fetched. It is set by the track-info menu action before
	 * showDialog(3), or restored from saved state. It is cleared on success, error, cancel and
	 * destroy, and null means no fetch is wanted.
	 */
	AudioItem pendingItem;
	/**
	 * Runs on every showDialog call. For id 2 it copies the trackInfo fields into the dialog
	 * views, and for id 3 it starts the metadata fetch for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			final View view = trackInfoView;
			// Both guards matter: a false showingTrackInfo means the dialog was dismissed, and a
			// null view means dialog 2 was never created in this instance.
			if (showingTrackInfo && view != null) {
				TextView titleView = (TextView) view.findViewById(R.id.title_text);
				if (titleView != null) {
					CharSequence text = trackInfoTitle;
					// An empty or missing title shows the track_has_no_title placeholder instead
					// of a blank line.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				TextView field = (TextView) view.findViewById(R.id.artist_text);
				// Each optional section follows the same pattern: heading, divider and text become
				// visible only when the matching field is non-empty, and otherwise all three are
				// GONE so no bare label remains. showTrackInfo sets artist, album and year to
				// empty strings, so after a fetch those three sections are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				field = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				field = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				field = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				field = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the new
						// description text. Before layout the content has no height yet, and the
						// saved offset would not take effect. trackInfoScrollY is 0 after a fresh
						// fetch and comes from saved state after recreation.
						final ScrollView scrollview =
								(ScrollView) view.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// There are three routes to metadata. Live streams use a MetadataTask on the URL,
			// assets use an AssetInfoTask on an opened file descriptor, and remote files use a
			// RemoteInfoTask on the URL. Each success calls showTrackInfo, which closes this
			// dialog and opens dialog 2. Each failure clears the task and item and closes this
			// dialog.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.streamType.isLiveStream()) {
					// hasNewMetadata is false for a null URL or one equal to lastBadHtml. In that
					// case no network request is made, and the empty info object is shown at once.
					if (hasNewMetadata(item.url)) {
						pendingItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public void infoAvailable(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
							@Override
							public void infoError() {
								// The dialog removal is posted to the handler, which was created
								// with the activity on the main thread, so the UI work runs there
								// whichever thread calls infoError.
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						MetadataTask task = new MetadataTask(listener);
						metadataTask = task;
						task.execute(item.url);
					} else {
						ShoutcastInfo info = ShoutcastInfo.empty();
						showTrackInfo(item, info);
					}
				} else {
					pendingItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void infoAvailable(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
						@Override
						public void infoError() {
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					// Asset paths are relative to the playlist's audioFolder. For example, folder
					// "music" and url "a.mp3" open "music/a.mp3", while a null or empty folder
					// opens "a.mp3" as is.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String url = item.url;
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor. The catch undoes the task setup and closes the progress
							// dialog, so the user is not left waiting.
							AssetFileDescriptor assetFd = getAssets().openFd(url);
							task.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						metadataTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// dismiss dialog
				if (handler != null) {
					// With no item to fetch, for example when dialog 3 is restored after
					// recreation without a saved item, the removal is posted so it runs after the
					// current show completes.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the share or now-playing line. Example: title "Song", artist "Ann", album "Live"
	 * gives "Song (Ann, Live)". A showsUrl item appends a space and the URL. An item without a
	 * title falls back to its URL alone. A non-empty result is wrapped in the listening_to string;
	 * a null item, or one with neither title nor URL, gives an empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String title = itemTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis joins whichever of artist, album and year are present, separated
				// by commas. For example, album "Live" and year "1999" without an artist give
				// "Song (Live, 1999)", and year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlayingText = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		// For example, the text "Song (Ann)" becomes the listening_to string formatted with that
		// text. An empty result stays empty so callers can detect it and substitute their own
		// fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * May be called from a task's thread. The task and item are cleared immediately so cancel and
	 * save-state logic see no fetch running. All view work, including closing dialog 3, filling
	 * the trackInfo fields and showing dialog 2, is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String shoutcastInfo;
					// Compared by identity with ShoutcastInfo.empty(), the object the live-stream
					// path passes when it skips the network, so only fetched data produces the
					// status block.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						if (title.length() > 0) {
							// A current song title is placed under the item title after a blank
							// line. For example, item "Radio One" with song "Hit" gives "Radio
							// One", an empty line, then "Hit". An empty song title leaves the item
							// title alone.
							trackInfoTitle = item.title + newline + newline + title;
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder info = new StringBuilder();
						// A non-zero status selects the online text and 0 the offline text. The
						// listener counts and bitrate follow, one per line, using the formatted
						// string resources.
						info.append(getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						info.append(newline);
						info.append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners));
						info.append(newline);
						info.append(getString(R.string.metadata_peak_listeners,
								metadata.peakListeners));
						info.append(newline);
						info.append(getString(R.string.metadata_max_listeners,
								metadata.maxListeners));
						info.append(newline);
						info.append(getString(R.string.metadata_bitrate,
								metadata.bitrate));
						shoutcastInfo = info.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are reset on every fetch, and the scroll offset
					// starts at the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewMetadata(item.url);
				}
			});
		}
	}

	/**
	 * The fetch is allowed only for a real URL that differs from lastBadHtml. For example, a null
	 * URL returns false, and so does a URL equal to lastBadHtml.
	 */
	private boolean hasNewMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by whichButton. The cancel
	 * listener covers back presses and outside touches, which call neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Parks the kind and index, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and the flow continues in onActivityResult.
	 * Declining or cancelling clears the parked values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" URI selects this app's own entry on the
								// write-settings screen.
								Uri uri = Uri.parse("package:com.mivorio.dev451595.app411771");
								permissionIntent.setData(uri);
								startActivityForResult(permissionIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not consulted. The grant is checked directly with canWriteSettings on
		// return. If it was granted and a request is still parked, the chain continues to the
		// storage permission step with the same kind and index. Otherwise the parked request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1) {
					requestStoragePermissionForRingtone(pendingRequestCode,
							pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast is created lazily and reused, so quick successive messages replace the text
	 * instead of queuing separate toasts. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Class names of possible parent activities come from a string array resource.
	 * isParentReachable ties up-navigation to the "material" theme being active.
	 */
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	protected boolean isParentReachable() {
		return themeHelper.isThemeActive(this, "material");
	}

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. It is not cleared when
	 * the connection is lost.
	 */
	private AudioService audioService;
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * True on a fresh launch that did not come from a notification. It is consumed once the
	 * service and playlist are both ready, and then the first track plays.
	 */
	private boolean autoPlayPending;

	/**
	 * Builds the string "audio_event" from the type name.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase()
				+ "_event"
				;
	}

	/**
	 * Moves the activity playlist's cursor, then resolves the item through the adapter. Playback
	 * starts only when an item exists there and the service is connected. The service gets this
	 * playlist, player type 0 and auto-advance off, and then a play intent carrying the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		BasePlaylistAdapter adapter = (BasePlaylistAdapter) recycler.getAdapter();
		AudioItem target = null;
		if (adapter != null) {
			target = (AudioItem) adapter.getItem(index);
		}
		if (target != null && audioService != null) {
			AudioService service = audioService;
			service.setPlaylist(playlist);
			service.playerType = 0;
			service.setAutoAdvance(false);

			Intent playIntent =
					new Intent(service.getPlayAction(), null,
							this, service.getClass());
			playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes updateControls treat the title as unknown and
			// reload it from the service for the new track.
			trackTitleView = null;

			// The service may still be running after onStop unbound it. Binding again brings
			// onServiceConnected, which refreshes the controls. When already bound, the controls
			// are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while playing and while the
		// service holds this activity's playlist, so playback from another playlist still shows
		// play here.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Playback state is not checked. The result is true when the service is connected and its
	 * playlist isSamePlaylist as this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the binder's serviceReference. Later code checks
			// audioService for null, so an empty reference leaves the activity in its unconnected
			// state.
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused track of this playlist starts the blinking time display as soon as the
				// connection is made.
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this playlist. A service already holding the
				// same playlist keeps its instance, and the activity and adapter switch to that
				// object, so the current index and player state are shared rather than copied.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Set the playlist on the service, since it is empty.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoAdvance(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 0;
						audioService.setAutoAdvance(false);

						BasePlaylistAdapter adapter =
								(BasePlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// Auto-play happens at most once per connection. An explicit track from the
				// launching intent wins over the default first track, and both flags are cleared
				// after use. As in refreshList, it plays only if the service is stopped or paused
				// on another playlist.
				boolean idle = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist));
				if (autoPlayTrack >= 0) {
					if (idle) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from stored preferences after the service becomes reachable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The next playTrack or onStart then sees serviceBound
			// false and binds again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			// Selects the shared cache file, then loads the activity-specific file only if the
			// selected one is not found.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.select("audio_cache.dat");
			cacheService.loadIfNotFound("Audio247345_cache.dat");
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// queuedTask is dropped with the connection, since it was tied to the lost cache
			// service.
			queuedTask = null;
		}
	};

	/**
	 * True from bindService until onStop. It keeps onStart from issuing a second bind while the
	 * first connection is still pending.
	 */
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private AudioCacheApi queuedTask;

	/**
	 * The stored name is parsed with valueOf, and a name that is not a RepeatMode constant makes
	 * valueOf throw. The fallback chain of playlist, then service, then OFF is used only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defValue);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defValue);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Each receiver is non-null only while registered with broadcastManager. onStart creates and
	 * registers them, and onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Views
	private boolean blinkVisible;
	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this process, which is how the
	 * service and playlist manager talk back to the activity.
	 */
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	/**
	 * True while the track information dialog should be visible. It is saved across recreation and
	 * makes onCreate request a playlist reload with max age 0.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu replays the request once the refresh item is available.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept. It is true for expandable playlists.
	 */
	private boolean refreshAvailable;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the activity, so on the main thread; posted work from task listeners runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;

	private int rotation = -1;

	/**
	 * A track index from the launching intent, with -1 meaning none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both the service and a playlist
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Both start as white with alpha 0xDF, about 87 percent opaque. applyToolbarTheme replaces
	 * them with theme colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current drawable
	 * and uses the active tint. Any other value resets to the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			Drawable drawable;
			int filterColor;
			switch (mode) {
				case SEQUENTIAL:
					drawable = getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicatorView.setImageDrawable(drawable);
					filterColor = inactiveColor;
					break;
				case SHUFFLE:
					filterColor = activeColor;
					break;
				default:
					drawable = getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicatorView.setImageDrawable(drawable);
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon, both with the active tint. The final SRC_IN filter
	 * decides the visible color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			Drawable drawable;
			int filterColor;
			switch (mode) {
				case OFF:
					drawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorView.setImageDrawable(drawable);
					filterColor = inactiveColor;
					break;
				case ONE_TRACK:
					drawable = getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					indicatorView.setImageDrawable(drawable);
					filterColor = activeColor;
					break;
				case ALL_TRACKS: {
					drawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorView.setImageDrawable(drawable);
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicatorView.setColorFilter(primaryColor);
					filterColor = activeColor;
					break;
				}
				default:
					drawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorView.setImageDrawable(drawable);
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the activity playlist, updates the indicator, and
	 * commits the preference synchronously, so the next getRepeatMode reads the new value. A null
	 * or empty msg, as passed from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences.Editor prefsEditor;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String modeName = mode.name();
				prefsEditor.putString("REPEAT_MODE", modeName);
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, reshuffling each for
	 * SHUFFLE. The service playlist is updated even when it is not this activity's playlist. For
	 * SEQUENTIAL the existing shuffle orders are left as they are.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist svcPlaylist =
				audioService != null ?
					audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean randomized = false;
				Playlist srcPlaylist = this.playlist;
				if (srcPlaylist != null) {
					Playlist samePlaylist =
							this.playlist;
					if (samePlaylist != null &&
							samePlaylist.shuffleOrder != null) {
						// The activity's order is copied when the service list is empty or has the
						// same length. For example, an order [2, 0, 1] is copied to a 3-item
						// service list, but a 5-item service list reshuffles on its own.
						if (svcPlaylist.items == null ||
							svcPlaylist.items.size() == 0 ||
							samePlaylist.shuffleOrder.size() ==	svcPlaylist.items.size()) {
							// Reuse the activity's shuffle order so both lists play alike
							svcPlaylist.shuffleOrder =
									new ArrayList<>(samePlaylist.shuffleOrder);
							randomized = true;
						}
					}
				}
				if (!randomized) {
					svcPlaylist.reshuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences.Editor prefsEditor;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String modeName = mode.name();
				prefsEditor.putString("PLAYLIST_MODE", modeName);
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The preference file for shuffle and repeat modes is named explicitly. It is separate from
	 * the getPreferences file that savePlaylistState uses for scroll position and play state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev451595.app411771.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, which marks a paused
	 * track. showStatusText stops it and forces the view visible. Nothing happens before the time
	 * view has been looked up.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Used to update the current time string
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so polling
			// stops on its own after pause or stop. A position of -1, meaning unknown, shows
			// "0:00".
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTrackTitle(String msg) {
		// statusText is updated even when no title view is found, so it is still saved with
		// instance state and compared against the no_track placeholder.
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}

	private void setCurrentTimeText(String timeValue) {
		// The view lookup is lazy and the result is cached. Layouts without the view make the call
		// a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeValue);
		}
	}
	private void setTotalTimeText(String timeValue) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeValue);
		}
	}

	/**
	 * These fields hold the content of the track information dialog. They are filled by
	 * showTrackInfo and kept across recreation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * The running metadata fetch. Non-null means it can still be cancelled from the progress
	 * dialog or onDestroy.
	 */
	InfoTask metadataTask;

	/**
	 * Declared volatile, so a write made on any thread is seen by the UI thread. Saved and
	 * restored with instance state, it makes hasNewMetadata skip fetching for an equal URL.
	 */
	volatile String lastBadHtml;

	// Activity lifecycle

	@SuppressWarnings("ResourceType")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio247345_activity_title);

		// The stub is given the controls layout at run time. NO_ID keeps the inflated root's own
		// id instead of assigning one, and the stub is hidden if inflation yields nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Every control is looked up and null-checked, so layouts lacking a button still work. All
		// clicks go to onClick, which dispatches by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler has no null check and must exist in the layout. Fixed size tells
		// RecyclerView that item changes never resize the list view itself.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			activityIndex = ThemeResolver.getActivityIndex(this);
		}

		// True when the info dialog was showing or a fetch was in flight at save time. It forces a
		// fresh playlist load with max age 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The notification extra suppresses default auto-play. autoPlayPending is also off
			// whenever state is restored, so rotating or returning from a notification does not
			// restart playback. An explicit AutoPlayTrack still plays.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no second load is started, and the playlist arrives
		// later through PLAYLIST_LOADED. Expandability is computed only on a fresh create, because
		// recreated instances restored it. The spinner reappears if an expansion is running.
		if (Audio247345_PlaylistManager.isLoading(this)) {
			// Waiting for playlist to load in background
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio247345_track_types,
						R.array.Audio247345_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio247345_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio247345_track_types,
					R.array.Audio247345_track_files);
			if (playlistExpandable) {
				// The load runs in the manager service, which reads the JSON file subject to the
				// max age and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				refreshAvailable = true;
				long maxAge;
				// A max age of 0 is passed while track info is showing or being restored.
				// Otherwise one day is passed.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				Intent managerIntent =
						new Intent(
								"com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.action.LOAD", null,
								this, Audio247345_PlaylistManager.class);
				managerIntent.putExtra(
						"com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME",
						"Audio247345_playlist.json");
				managerIntent.putExtra(
						"com.mivorio.dev451595.app411771.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(managerIntent);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes, and the adapter is attached immediately instead of waiting for
				// a broadcast.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio247345/playlist_411771_451595_247345";
				builder = builder.addResources(this,
						R.array.Audio247345_track_files,
						R.array.Audio247345_track_titles,
						R.array.Audio247345_track_descriptions,
						R.array.Audio247345_track_types);
				builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initial colors come from the theme. onToolbarSwatchReady may later call
		// applyToolbarTheme again with a swatch text color.
		applyToolbarTheme(-1);
	}

	/**
	 * The active color is the theme's primary color, or textColor when it is not -1. The inactive
	 * color is the theme's secondary color derived from it, or equals the active color when no
	 * toolbar_theme is set. Play, pause, previous, next and the time texts get the active color,
	 * and the shuffle and repeat indicators start inactive.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				Context themeContext = ThemeUtils.getStyledContext(this, toolbar_theme);
				activeColor = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			Context themeContext = ThemeUtils.getStyledContext(this, toolbar_theme);
			inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Ads are requested again into the same content layout after the superclass handles the
		// delayed load.
		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy() {
		// The fetch is cancelled with interruption allowed so its listener no longer acts on a
		// destroyed activity. The service reference is dropped here, while unbinding is done in
		// onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index and the group id carries the action, as set in
		// onCreateItemContextMenu. Handled groups, including disabled ones that break, end with
		// true. Only unknown groups or an index of -1 reach the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// On Android 6.0 and later without write-settings access, the chain goes
				// write-settings screen, then onActivityResult, then the storage permission, then
				// setRingtone. For example, group 2 on Android 9 ends with setRingtone(index,
				// TYPE_NOTIFICATION) once both grants are given.
				case 1:
					if (ringtoneEnabled) {
						boolean mayUseStorage = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!canWriteSettings()) {
								mayUseStorage = false;
								requestWriteSettingsPermission(1, index);
							}
						}
						if (mayUseStorage) {
							requestStoragePermissionForRingtone(1,
									index);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						boolean mayUseStorage = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!canWriteSettings()) {
								mayUseStorage = false;
								requestWriteSettingsPermission(2, index);
							}
						}
						if (mayUseStorage) {
							requestStoragePermissionForRingtone(2,
									index);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						boolean mayUseStorage = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!canWriteSettings()) {
								mayUseStorage = false;
								requestWriteSettingsPermission(3, index);
							}
						}
						if (mayUseStorage) {
							requestStoragePermissionForRingtone(3,
									index);
						}
						return true;
					}
					break;
				case 4:
					// The share text comes from getNowPlayingText. When it is empty, listening_to
					// is used with the activity title. A missing playlist or item shows a long
					// error toast instead of the chooser.
					if (shareEnabled) {
						Intent shareIntent = null;
						int errorMessage = -1;
						if (playlist != null) {
							AudioItem target = playlist.getItem(index);
							if (target != null) {
								String trackTitle = getNowPlayingText(target);
								if (trackTitle.length() == 0) {
									String activityTitle =
											ThemeResolver.getActivityTitle(this, activityIndex);
									trackTitle = getString(R.string.listening_to, activityTitle);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
							} else {
								errorMessage = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorMessage = R.string.error_no_playlist;
						}
						if (errorMessage != -1) {
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
						return true;
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem target = playlist.getItem(index);
						if (target != null) {
							target.streamType.isLiveStream();
							// The progress dialog's onPrepareDialog reads pendingItem and starts
							// the fetch, so the item must be set before showDialog(3).
							pendingItem = target;
							showDialog(3);
						}
					}
					break;
				case 11: {
					// Download, then play once the file is cached
					if (playlist != null) {
						AudioItem target = playlist.getItem(index);
						if (target != null && target.isDownloadable() && !target.streamType.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), so it does not match and reuse an earlier one
							// built with different extras. The play intent carries everything the
							// service needs to load and play the track without this activity,
							// including a second PendingIntent that reloads the playlist file.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = target.title;
							Intent playIntent =
									new Intent(
											"com.mivorio.dev451595.app411771.audio.action.PLAY", null,
											this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_MANAGER_PREFIX",
									Audio247345_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TITLE", title);
							}
							Intent loadIntent = Audio247345_PlaylistManager.buildLoadIntent(this,
									"Audio247345_playlist.json");
							playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service takes the request directly. Otherwise a
								// DOWNLOAD intent with AUTOPLAY true starts the cache service,
								// which fires the play PendingIntent when the file is ready.
								if (cacheService != null) {
									cacheService.downloadFile(target.url, false, true, playPendingIntent);
								} else {
									Intent intent =
										new Intent(
											"com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev451595.app411771.extra.FROM_URI",
											target.url);
									intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", "Audio247345");
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case 12: {
					// Queues a download without auto-play, either directly or through a DOWNLOAD
					// intent. Live streams and items that cannot be downloaded fall through to the
					// final return true with no action.
					if (playlist != null) {
						AudioItem target = playlist.getItem(index);
						if (target != null && target.isDownloadable() && !target.streamType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(target.url, false);
							} else {
								Intent intent =
									new Intent(
										"com.mivorio.dev451595.app411771.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev451595.app411771.extra.FROM_URI",
										target.url);
								intent.putExtra("com.mivorio.dev451595.app411771.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case 13: {
					// Cancelling works only through a bound cache service. Without one the choice
					// is consumed silently.
					if (playlist != null && cacheService != null) {
						AudioItem target = playlist.getItem(index);
						if (target != null) {
							cacheService.cancelDownload(target.url);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15:
					// Both groups start the chosen track exactly as a row tap does, then record a
					// play event.
					playTrack(index);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio247345");
					return true;
				case 16: {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track. Otherwise they fall through and do nothing.
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(
									audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.playerType = 0;
						audioService.setAutoAdvance(false);

						Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}
				case 17: {
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(
									audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.playerType = 0;
						audioService.setAutoAdvance(false);

						Intent stopIntent =
								new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}
				case 18: {
					// Rewind the track to its start
					if (audioService != null && playlist != null) {
						// When the track is current in the service, playback seeks to 0 and any
						// cached progress is reset. Otherwise only the stored progress is reset.
						// Rows are refreshed so progress displays update.
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrent(index)) {
							audioService.playerType = 0;
							audioService.setAutoAdvance(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUrl(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: {
					// Removes the cached copy, directly through the bound cache service or by
					// starting it with a DELETE intent.
					if (playlist != null) {
						AudioItem target = playlist.getItem(index);
						if (target != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(target.url);
							} else {
								Intent intent =
										new Intent(
												"com.mivorio.dev451595.app411771.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev451595.app411771.extra.FROM_URI",
										target.url);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void updateControls() {
		// The seek bar is looked up again on each call because onStop clears it. When the service
		// holds this playlist the controls mirror its track, duration, position and play state.
		// Otherwise they show an idle state with "0:00" times and the no_track title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is unknown, no text was recorded,
					// or the placeholder is shown. An error message or now-playing text set by the
					// receiver is kept.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String timeText;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						// Polling starts only while playing. progressUpdater then keeps reposting
						// itself once per second until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service still holds this
						// playlist at drag time. The time text follows the thumb whenever a
						// service is connected.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops any pause blinking and refreshes rows so none still shows a playing state.
				showStatusText();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback started
			// elsewhere never moves these controls. The state name is parsed with valueOf, and
			// every state change ends with a row refresh.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Pause is shown while preparing, so the user can stop a slow start, and
					// position and time are reset for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						showStatusText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showStatusText();
						break;
					// A pause starts the blinking current-time display. showStatusText on the next
					// playing or stopped state ends it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						showStatusText();

						// The title is blanked after a stop, except when it already shows the
						// no_track placeholder.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev451595.app411771.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text arriving while the service is
				// stopped is blanked, unless the placeholder is shown. For example, "Song" after a
				// stop with title "Old" gives an empty title.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev451595.app411771.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev451595.app411771.extra.ERROR_MESSAGE");
				// The error message replaces the title line. A broadcast without a message leaves
				// the title unchanged.
				if (errorText != null) {
					setTrackTitle(errorText);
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
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
	 * stored modes, sync it into the service, rebind the adapter and redraw the indicators. LOADED
	 * also saves, refreshes the controls and resumes blinking. EXPANDED ends the refresh spinner.
	 * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one. A service without any playlist also counts as the same.
				boolean isSamePlaylist =
						audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio247345_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist, now carrying the stored modes, back through the
					// manager.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateControls();

					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the playlist is rebuilt from the resource
				// arrays. The result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist =
						audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio247345_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist just before calling, so a service already holding the same
		// object skips the index search. A service holding a different playlist keeps it
		// untouched. A service with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (svcPlaylist != playlist) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The stored index is trusted only if its item is still the service's current
					// item. Otherwise the current item is found in the new list by item, then by
					// URL. For example, a track at index 4 with two tracks inserted before it
					// becomes current index 6.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(
									svcPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							index = newPlaylist.indexOf(svcItem);
							if (index == -1) {
								index = newPlaylist.indexOf(svcItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						// Attempt to keep position on the same track, even if location in the playlist changed
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private boolean cacheFileExists(String filename) {
		// True only with a bound cache service and a non-empty name whose path, resolved by the
		// service, exists on disk.
		return cacheService != null
				&& filename != null
				&& filename.length() > 0
				&& new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with the player's
	 * current state. The activity field must be set before execute. It returns whether anything
	 * changed so onPostExecute can refresh rows. isCancelled is checked per track, so onStop's
	 * cancel ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio247345 activity;

		@Override
		protected final Object doInBackground(Object[] trackItems) {
			boolean changesMade = false;
			if (activity.playlist != null &&
					activity.cacheService != null) {
				boolean keepOffline = CachePolicy.isCacheAvailable();
				boolean autoDownload = CachePolicy.shouldResumeQueuedDownloads();
				AudioItem currentItem;
				if (activity.audioService != null) {
					boolean isSamePlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in, so no
					// track of this playlist matches as current.
					currentItem = isSamePlaylist ?
									activity.audioService.getCurrentItem() :
									AudioItem.empty();
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem track = activity.playlist.getItem(idx);
						if (track != null) {
							String url = track.url;
							boolean sameItem = track.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(url);
								// A ready entry loses its flag when offline caching is unavailable
								// or its file is gone. A DOWNLOADED entry that is not ready
								// becomes ready if its file exists and otherwise drops to NONE,
								// and either outcome counts as a change.
								if (cacheItem.ready) {
									if (!(keepOffline && activity.cacheFileExists(cacheItem.filename))) {
										activity.cacheService.setReadyFlag(url, false);
										changesMade = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepOffline && activity.cacheFileExists(cacheItem.filename)) {
										activity.cacheService.setReadyFlag(url, true);
									} else {
										CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
										activity.cacheService.setStatus(url, status);
									}
									changesMade = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With download resumption allowed, QUEUED entries are queued
								// again if downloadable and not live. PLAYING or STREAMING marks
								// left on tracks that are not current become STOPPED.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isDownloadable() && !track.streamType.isLiveStream()) {
										activity.cacheService.queueDownload(track.url, false);
									}
								} else if (
									(status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING)
										&& (!isSamePlaylist || !sameItem)) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheStatus.STOPPED);
									changesMade = true;
								}
							}
							// The current track's entry takes STREAMING or PLAYING from the live
							// service state, or PAUSED. A stopped service leaves it unchanged.
							if (isSamePlaylist && sameItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheStatus status;
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
									activity.cacheService.setStatus(url, status);
									changesMade = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheStatus.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a service only file readiness is reconciled, and playback marks are
					// left as they are.
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem track = activity.playlist.getItem(idx);
						if (track != null) {
							String url = track.url;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(url);
								if (cacheItem.ready) {
									if (!(keepOffline && activity.cacheFileExists(cacheItem.filename))) {
										activity.cacheService.setReadyFlag(url, false);
										changesMade = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepOffline && activity.cacheFileExists(cacheItem.filename)) {
										activity.cacheService.setReadyFlag(url, true);
									} else {
										CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
										activity.cacheService.setStatus(url, status);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(changesMade);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object args) {
			// A cancelled task does not touch the adapter, and rows are refreshed only when
			// something changed.
			boolean changesMade = ((Boolean) args).booleanValue();
			if (!isCancelled() && changesMade && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// References to play/pause button
	private TextView trackTitleView;
	private String statusText;

	private void showStatusText() {
		// Stops the pause blink and forces the time visible. Before the time view has been looked
		// up this does nothing.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play needs a connected service. It hands over this playlist and plays its current
			// index, or index 0 without a playlist. Pause and stop just forward their service
			// actions.
			if (id == R.id.play) {
				if (audioService != null) {
					AudioService service = audioService;
					if (playlist != null) {
						service.setPlaylist(playlist);
					}
					service.playerType = 0;

					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent playIntent =
							new Intent(service.getPlayAction(), null,
									this, service.getClass());
					playIntent.putExtra("com.mivorio.dev451595.app411771.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(
							"Audio",
							"Play",
							"Audio247345");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go to the service.
				// Otherwise only the activity playlist's cursor moves and rows refresh, so the
				// next play starts from the new position.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPrevAction(), null,
									this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode =	getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, msg);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, msg);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String msg;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, msg);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, msg);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	protected void onUserLeaveHint() {
	}

	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdLoader.refresh();
		}
	}

	protected void onStart() {
		super.onStart();

		// Binding is skipped while a bind is pending or established. The receivers are created and
		// registered once each. updateControls shows the idle state until onServiceConnected
		// refreshes it.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent =
					new Intent("com.mivorio.dev451595.app411771.audio.action.START", null,
							this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev451595.app411771.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev451595.app411771.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving. Then the sync task is
		// cancelled, the service unbound and all receivers unregistered. The cached title view is
		// dropped, so the next updateControls reloads the title, and the spinner is collapsed.
		if (playlistExpandable && !Audio247345_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		hideRefreshAction();
	}

	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon. Refresh stays only when available, and
		// a spinner requested before the menu existed is replayed now that refreshItem is set.
		if (shareMenuVisible) {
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
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and checks the shuffle and repeat submenu entries that
		// match the stored modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(repeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 there is no runtime write-settings grant, so true is returned.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean consumed = false;

		// Shuffle items return false so the superclass also sees them. Repeat items count as
		// consumed only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.refresh: {
				// Scroll position and play state are stored before the expansion replaces the
				// playlist.
				savePlaylistState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(
						"Audio",
						"Refresh",
						"Audio247345");
				consumed = true;
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// The service's track title is preferred over the placeholder, with the URL
				// appended for remote items, even when the service plays another playlist. Without
				// a track, the activity playlist's current item is used, and the activity title is
				// the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					String activityTitle = ThemeResolver.getActivityTitle(this, activityIndex);
					nowPlayingText = getString(R.string.listening_to, activityTitle);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				consumed = false;
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				consumed = false;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				consumed = false;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				consumed = false;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				consumed = false;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();

		// Saved on every pause so refreshPlaylistAdapter can restore the list scroll position.
		savePlaylistState();
		retainingInstance = false;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is running. The dialog's scroll offset is read from
		// the live view only while it is showing, and otherwise the last stored value is not
		// written.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View view = trackInfoView;
			if (view != null) {
				View contents = view.findViewById(R.id.scrollview);
				if (contents != null) {
					trackInfoScrollY = contents.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Keys in the getPreferences file, distinct from the mode preferences in getPrefs.
	 */
	private static final String PREF_PLAY_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_SCROLL_INDEX = "listIndex";

	/**
	 * NO_POSITION means no row is fully visible, and 0 is stored instead. Play state and current
	 * track are saved only when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences.Editor prefsEditor;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_SCROLL_INDEX, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAY_STATE, playlist.playerState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		// The manager is seeded with an empty playlist carrying the id, type and stored modes. The
		// intent names the resource arrays and the target file, and asks for a save afterwards.
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent expandIntent = new Intent(
				"com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio247345_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio247345/playlist_411771_451595_247345";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio247345_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio247345_track_files);
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio247345_track_titles);
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio247345_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio247345_track_types);
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Audio247345_playlist.json");
		expandIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshAction();
	}

	private void hideRefreshAction() {
		// Collapses the refresh action view and clears any pending request, so a later
		// onCreateOptionsMenu will not show the spinner again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void showRefreshAction() {
		// Before the menu exists the request is remembered in refreshPending, and
		// onCreateOptionsMenu calls this again once refreshItem is set.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void refreshPlaylistAdapter() {
		if (recycler == null) {
			return;
		}
		// The adapter is created once and later given each new playlist. The saved scroll index, 0
		// if none, is then restored.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
				new BasePlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio247345));
		} else {
			BasePlaylistAdapter adapter = (BasePlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt(PREF_SCROLL_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		boolean samePlaylist;
		// Auto-play runs here only when the service is already connected. The rules match
		// onServiceConnected: play if stopped, or if paused on another playlist. Using
		// autoPlayTrack also clears autoPlayPending. Without either flag the method returns early,
		// and with no service both flags wait for the connection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending){
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private boolean hasTelephony() {
		// False only when the device reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
		// having telephony.
		boolean validType = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				validType = false;
			}
		}
		return validType;
	}

	private void setRingtone(int index, int type) {
		// Requires mounted external storage and a valid index. Live streams are refused for every
		// type, and ringtones are refused without telephony, while notification and alarm sounds
		// are still allowed. An index of -1 fails isValidIndex and shows the could-not-get-item
		// toast.
		boolean externalAvailable = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			externalAvailable = true;
		}
		if (externalAvailable) {
			AudioItem target = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					target = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (target != null) {
				if (target.streamType.isLiveStream()) {
					CharSequence typeName = getRingtoneTypeName(type);
					String errorMsg = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// SetRingtoneService receives the item, the playlist's audio folder and the
					// type.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra(
						"com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_ITEM",
									target);
					serviceIntent.putExtra(
						"com.mivorio.dev451595.app411771.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					serviceIntent.putExtra(
						"com.mivorio.dev451595.app411771.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev451595.app411771.Audio247345.PlaylistManager.action.SAVE", null,
				this,
				Audio247345_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev451595.app411771.PlaylistManager.extra.FILENAME", "Audio247345_playlist.json");
		// The manager reads the playlist from its static holder, so it must be set before the SAVE
		// intent is started.
		Audio247345_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio247345");
	}

	public void onCreateItemContextMenu(
			ContextMenu menu, int index) {
		// The group id names the action and the item id carries the row index, which
		// onContextItemSelected reads back. The track info entry appears only when the item
		// exists, and the ringtone entry only on devices with telephony.
		if (playlist != null &&
				playlist.isValidIndex(index)) {
			AudioItem target = playlist.getItem(index);
			if (target != null) {
				menu.setHeaderTitle(target.title);

				menu.add(6, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
						1, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
						2, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						3, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
}

/*
 * Runs a list-and-player screen for a bundled audio playlist. It shows the tracks in a
 * RecyclerView and sends play, pause, seek and skip commands to a bound AudioService. Each track
 * also gets a long-press menu to set it as ringtone, notification or alarm sound, share it, show
 * its info, or manage its cached download. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio321506_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and then attachPlaylist and refreshList. onStart binds the audio and
 * cache services and registers four receivers, onStop saves, unbinds and unregisters them, so the
 * service fields stay null until a connection completes. Service broadcasts drive the seek bar,
 * times, title and buttons, while CacheStatusTask brings each track's cache record in line with
 * disk and player off the main thread.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.Manifest;
import android.app.Dialog;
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

public class Audio321506 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistMenuListener
{
	private static boolean initialized = true;

	/* Contextual menu group IDs (the first three also serve as permission request codes) */
	private static final int SET_RINGTONE_MENU_GROUP_ID = 1;
	private static final int SET_NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int SET_ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	/**
	 * Groups 11 to 19 belong to the cache entries added by addCacheItems. onContextItemSelected
	 * switches on these values, so each must stay distinct and apart from 1 to 3, which also serve
	 * as permission request codes, and from 50, the write-settings request code.
	 */
	private static final int DOWNLOAD_PLAY_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_MENU_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int AUTO_PLAY_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int RESET_PROGRESS_MENU_GROUP_ID = 18;
	private static final int DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

	/* Ringtone types passed to SetRingtoneService */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * The three values 1, 2 and 4 go to SetRingtoneService as the RINGTONE_TYPE extra and pick the
	 * label in getTypeName; any other value makes getTypeName throw.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/* Request code for the system "modify system settings" screen */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/* Dialogs */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * IDs for the managed showDialog calls: 3 is the spinner shown while metadata loads, whose
	 * onPrepareDialog starts the loader, and 2 is the result dialog filled from the trackInfo
	 * fields.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * One checker shared by every instance of this screen, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills it from ResourceUtil.getDefaultCategory; its category name
	 * becomes the share text when an item describes to an empty string.
	 */
	private int defaultLabel = -1;
	private int toolbarColor;
	/**
	 * Last text written to the title line by setTrackTitle. It is saved across rotation, and a
	 * stop blanks the title only when this text is not the no_track string.
	 */
	private String statusText;

	/* Track Info Dialog */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState only while
	 * the dialog shows and restored by a posted scrollTo in onPrepareDialog; showTrackInfo resets
	 * it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog; each null or empty one hides its heading, divider line and text
	 * view in onPrepareDialog. showTrackInfo sets artist, album and year to empty, so from that
	 * path only title, stream details and description appear.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is saved as a Parcelable so that after recreation
	 * onCreate can tell an info load was under way.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * A source URI that isNewSource treats as already seen: a live stream with this URI skips the
	 * network loader and shows empty metadata. Being volatile, a write from any thread is visible
	 * here; it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/* Contextual menu user options */
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers a set-sound request while the write-settings
	 * screen or a permission dialog is open. -1 in either means nothing is pending, and every way
	 * out of that flow resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True when the track resources need the playlist manager to build the list. It decides
	 * between a background load and an in-place build in onCreate, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the audio connection plays track 0 and then clears it.
	 */
	private boolean pendingStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu entry, or null when the menu lacks it or is not built yet;
	 * startRefreshSpinner then records startProgressWhenReady instead of showing a spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu honours it, and the
	 * saved state carries it across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and onCreate reads it
	 * to choose the load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private CacheCallback cacheCallback;

	/**
	 * Views looked up by findViewById on first use and then reused; onStop nulls titleView and
	 * seekBar so the next start fetches them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of one still on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Control-bar tints; applyColors replaces both in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call made
	 * that may not have connected yet. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the context menu's sound and share entries, checked both when the menu is built
	 * and when an entry is picked.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the action bar with an icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInActionBar = true;
	/**
	 * Phase of the paused-time blink: each blinker tick shows the time when true, hides it when
	 * false, then flips the value.
	 */
	private boolean blinkOn = false;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Service references come from the binders in the two connections; they are null until the
	 * first connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The latest status task; startCacheStatusTask cancels any earlier one before replacing it,
	 * and onStop cancels and drops it.
	 */
	private CacheStatusTask cacheTask;

	private int lastRotation = -1;


	/**
	 * Returns "audio_event": the lowercased type name followed by "_event".
	 */
	private static String eventName() {
		String s = "Audio";
		return s.toLowerCase() + "_event";
	}

	/**
	 * Builds the share line. Example: title "T", artist "A", album "B", year "C" gives "T (A, B,
	 * C)". With only album and year it gives "T (B, C)". An untitled item falls back to its URL,
	 * and a null item to an empty string. A non-empty result is wrapped in the listening_to text.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				if (artist == null || artist.length() == 0) {
					artist = null;
				}
				if (album == null || album.length() == 0) {
					album = null;
				}
				if (year == null || year.length() == 0) {
					year = null;
				}

				if (artist != null || album != null || year != null) {
					s += " (";

					if (artist != null) {
						s += artist;

						if (album != null) {
							s += ", " + album;
						}

						if (year != null) {
							s += ", " + year;
						}
					}
					else if (album != null) {
						s += album;

						if (year != null) {
							s += ", " + year;
						}
					}
					else if (year != null) {
						s += year;
					}

					s += ")";
				}
				if (item.showsUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
				else {
					s = "";
				}
			}
		}

		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Maps a ringtone type to its label for the toasts in startSetRingtoneService. Example:
	 * RINGTONE_TYPE_ALARM (4) gives the alarm_sound string; a value such as 3 throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RINGTONE_TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RINGTONE_TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	/**
	 * Second step of setting a sound, reached once system settings may be written. With storage
	 * write permission granted, it starts SetRingtoneService at once and clears the pending pair.
	 * Otherwise it requests the permission using the menu group ID as request code, first showing
	 * a rationale dialog when the system says one is due; onRequestPermissionsResult maps that
	 * code back to the sound type and reads pendingTrackIndex.
	 */
	private void setAudioWithPermission(int requestCode, final int trackIndex) {
		// Stored before any dialog opens, because the rationale's OK button and the permission
		// result only arrive later, in separate callbacks.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
										Audio321506.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode
								);
								break;
							}
							// Cancel, or any other button, abandons the request by clearing the
							// pending pair.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode
				);
			}
		}
		else {
			// Only the three sound groups start the service; any other code just falls through and
			// clears the pending pair.
			switch (requestCode) {
				case SET_RINGTONE_MENU_GROUP_ID: {
					startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case SET_NOTIFICATION_MENU_GROUP_ID: {
					startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				}
				case SET_ALARM_MENU_GROUP_ID: {
					startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when the app may not write system settings. OK opens the system screen for this
	 * package and waits for request code 50 in onActivityResult, which checks the right again and
	 * continues with setAudioWithPermission. Cancel, back or dismissal clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen on this app's own entry.
						intent.setData(Uri.parse("package:com.gallavo.titanic.ringtones.and.wallpaper.offline"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by its which argument; dismissing by
	 * back or an outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
										   cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Mirrors playback broadcasts into the control bar and list. Nothing happens unless
	 * isCurrentPlaylistPlaying holds, so playback of a playlist other than this screen's does not
	 * move its seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or on
				// an unknown name.
				final String stateText = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.STATE");
				intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// A new track is starting: take its title from the service, show pause, stop
					// any blink and reset progress to 0:00.
					case Preparing: {
						if (audioService != null) {
							String text = audioService.getCurrentTitle();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						// Stopping the blinker can catch the label in its hidden phase, so it is
						// made visible again.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Blinking the current time marks the paused state until the next Playing,
					// Preparing or Stopped state stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						// onStop may have cleared the seek bar, so it is looked up again before
						// the reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it already shows the no_track text; a
						// null statusText leaves the title as it is.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Every state change redraws the rows so they reflect the new playback state;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION shares its units with the bar's max, taken from getDuration, and
				// defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int seekPosition =
							intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a real text is
				// blanked unless the title already shows no_track, matching the Stopped branch
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message leaves the title
				// alone.
				String error = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Takes the results of the manager's load and expand requests. A loaded or expanded list
	 * becomes this screen's playlist, gets the stored shuffle and repeat modes, is attached to the
	 * service and shown; a failed load falls back to expanding from resources; an expand error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistChanged stays true when the service exists and holds no playlist or one
				// that isSamePlaylist matches with the old local playlist; only then is the new
				// list pushed to the service with playIndex 0. A service busy with another
				// playlist keeps it, and attachPlaylist skips it too.
				boolean playlistChanged = true;
				if (audioService == null) {
					playlistChanged = false;
				}
				else {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&
							!audioServicePlaylist.isSamePlaylist(playlist))
					{
						playlistChanged = false;
					}
				}

				// The modes come from preferences rather than from the loaded list, so the user's
				// last choice overrides what was saved with the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio321506_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A load is saved back through the manager here; the expand branch below skips
					// this, since its request already set SAVE_AFTER_EXPANDING.
					savePlaylistState();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}

					updateSeekBar();

					// If the service is paused on this playlist, the blink restarts to mark the
					// pause.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager found no usable saved list, so the list is built again from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = true;
				if (audioService == null) {
					playlistChanged = false;
				}
				else {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&
							!audioServicePlaylist.isSamePlaylist(playlist))
					{
						playlistChanged = false;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio321506_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
				}

				// Stopped whether or not a playlist came back, so a null result still ends the
				// spinner.
				stopRefreshSpinner();
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr =
						intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it stops the refresh spinner.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Starts the status task once this screen's cache is loaded, plays a track downloaded with
	 * autoplay from its cached file, and shows a failed download's or delete's message in the
	 * status line.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED fires per cache file; only Audio321506_cache.dat starts the status task here.
			if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.LOADED".equals(action)) {
				if ("Audio321506_cache.dat".equals(intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME"))) {
					startCacheStatusTask();
				}
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				// The finished download is matched to a row by its source URI; an unknown URI or
				// no playlist gives -1 and nothing plays.
				int index = (playlist != null ?
						playlist.indexOf(intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI")) : -1);
				if (index >= 0 && intent.getBooleanExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", false)) {
					playTrack(index);
				}
			}
			else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR".equals(action)) {
				// A failed delete sends its message apart, with the track's URI in FILE.
				String message = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ERROR_MESSAGE");
				if (message == null) {
					message = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE");
				}
				if (message != null && message.length() > 0) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Restarts the reconciliation. cancel(true) on the old task makes its loop stop at the next
	 * isCancelled check, and the framework then runs onCancelled in place of onPostExecute, so the
	 * list is left as is. The new task gets this activity because it reads the playlist and both
	 * services from it.
	 */
	private void startCacheStatusTask() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Walks every playlist item on a background thread, brings the cache service's records in line
	 * with the files on disk and with the player, and on the main thread redraws the list if any
	 * record changed.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		Audio321506 activity;

		@Override protected final void onCancelled() {

		}

		/**
		 * Returns false with nothing done when the playlist or cache service is missing.
		 */
		@Override protected final Boolean doInBackground(Void... params) {
			boolean modified = false;

			if (activity.playlist == null ||
					activity.cacheService == null)
			{
				return modified;
			}

			boolean cacheEnabled = CachePreferences.isEnabled();
			boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

			// With the audio service bound, the loop also syncs play states; without it, the else
			// branch only checks the downloaded flags.
			if (activity.audioService != null) {
				boolean playlistsAreSame =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist the current item is AudioItem.empty();
				// since playlistsAreSame is then false, every PLAYING or STREAMING row is reset to
				// STOPPED and no row gets a play state.
				AudioItem currentAudioItem =
						(playlistsAreSame ?
								activity.audioService.getCurrentItem() : AudioItem.empty());
				int size = activity.playlist.size();

				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					boolean isSameTrack =
							item.isSameTrack(currentAudioItem);

					if (activity.cacheService.contains(url)) {
						CacheItem cacheItem =
								activity.cacheService.getItem(url);
						boolean uncached = false;

						// A record marked downloaded counts as uncached unless caching is on and
						// its file exists. Example: with caching disabled, every downloaded record
						// is cleared even though its file is still on disk.
						if (cacheItem.downloaded) {
							uncached = true;

							if (cacheEnabled) {
								if (activity.cacheService != null) {
									if (url != null && url.length() > 0) {
										File file = new File(activity.cacheService.getPath(url));

										if (file.exists()) {
											uncached = false;
										}
									}
								}
							}

							if (uncached) {
								activity.cacheService.setDownloaded(url, false);
								modified = true;
							}
						}

						CacheItem.CacheState state = cacheItem.state;
						// With auto-download on, a QUEUED track that can be cached and is not a
						// live stream starts downloading, with the same arguments as the plain
						// download menu entry.
						if (autoDownload &&
								state == CacheItem.CacheState.QUEUED)
						{
							if (item.isCacheable() && !item.cache.isLiveStream()) {
								activity.cacheService.download(item.uri, false, false);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING ||
								(state == CacheItem.CacheState.STREAMING)) {
							// Reached only when the auto-download branch did not apply: a row left
							// PLAYING or STREAMING becomes STOPPED unless it is the service's
							// current track on this playlist.
							if (!playlistsAreSame || !isSameTrack) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
					}

					// This runs outside the contains check. The service's current track gets
					// STREAMING or PLAYING while it plays and PAUSED while paused; a stopped
					// player leaves the record unchanged.
					if (playlistsAreSame && isSameTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				}
			}
			else {
				// Without the audio service only missing files are reconciled; play states stay as
				// they were.
				int size = activity.playlist.size();

				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;

					if (activity.cacheService.contains(url)) {
						CacheItem cacheItem =
								activity.cacheService.getItem(url);
						boolean uncached = false;

						if (cacheItem.downloaded) {
							uncached = true;

							if (cacheEnabled) {
								if (activity.cacheService != null) {
									if (url != null && url.length() > 0) {
										File file = new File(activity.cacheService.getPath(url));

										if (file.exists()) {
											uncached = false;
										}
									}
								}
							}

							if (uncached) {
								activity.cacheService.setDownloaded(url, false);
								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		/**
		 * Runs on the main thread, so the adapter can be told to redraw there.
		 */
		@Override protected final void onPostExecute(Boolean modified) {
			// modified is never null, as doInBackground returns a plain boolean.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so
	 * onSaveInstanceState can keep it for after recreation.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Looks the view up once and keeps it; when the layout has no such view the text is dropped.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Shows one of play and pause and hides the other. Pause appears only when the caller says
	 * playing and the service holds this playlist; for example, updatePlayPauseButtons(true) while
	 * another playlist plays still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null source that differs from lastBadHtml; null gives false. Example: with
	 * lastBadHtml "u", source "u" gives false and "v" gives true.
	 */
	private boolean isNewSource(String source) {
		boolean newSource = false;

		if (source != null) {
			if (!source.equals(lastBadHtml)) {
				newSource = true;
			}
		}

		return newSource;
	}

	/**
	 * Resyncs the bar with the service. It is disabled when no service is known or the service
	 * holds another playlist; otherwise its max comes from getDuration and its progress from
	 * getPosition, where -1 shows 0:00. While playing it schedules progressUpdater one second
	 * ahead, and the user-drag listener is installed again on each call.
	 */
	private void updateSeekBar() {
		// Fetched on every call, replacing any reference kept earlier.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only while titleView is null, as after playTrack
			// or onStop cleared it.
			if (titleView == null) {
				setTrackTitle(audioService.getCurrentTitle());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormat.format(duration));
			}
			else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only when the service holds this playlist; a drag on another
		// playlist moves the time label without touching playback.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Playback may have changed while the screen was stopped, so the buttons follow the
		// service's current state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service position each second while it plays and reposts itself; once playback
	 * stops it does not repost, and later moves come from POSITION_CHANGED broadcasts or the next
	 * updateSeekBar. After onStop nulls seekBar, the next tick ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Below Build.VERSION_CODES.M no runtime grant exists for writing system settings, so this
	 * returns true; from that level on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * Starts the chosen row through the service: the local current index is set, the whole list
	 * goes to the service, and the play intent carries the index. With no adapter item or no bound
	 * service, only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

		if (playItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playIndex = 0;
				audioService.setAutoResume(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Nulling titleView makes the next updateSeekBar take the title from the service.
				titleView = null;

				// If not bound yet, the same intent binds, and onServiceConnected then refreshes
				// the bar; bindRequested stops onStart from binding a second time.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Checks made before a track goes to SetRingtoneService: shared storage mounted, a playlist
	 * present, a valid index, no live stream, and for a ringtone a device that isPhone accepts.
	 * Each failure shows a long toast instead.
	 */
	private void startSetRingtoneService(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem =
							playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.cache.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else if (!isPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent serviceIntent =
								new Intent(Audio321506.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * True when the service is bound and holds a playlist that isSamePlaylist matches with this
	 * one, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when unset; valueOf throws
	 * on a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
	 * below apply only when getSharedPreferences gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = 
				getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String repeatModeStr =
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = 
				getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String shuffleModeStr =
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist at once. The service's copy is reshuffled
	 * only when hasSameTracks reports it apart from the local one, or when there is no local
	 * playlist. The choice is committed synchronously, so the next getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && 
						(playlist != null ? (!audioServicePlaylist.hasSameTracks(playlist)) : true))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		// The indicator, stored choice and optional toast follow the new mode even when there is
		// no playlist or service.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = 
				getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, and stores it under
	 * REPEAT_MODE with a synchronous commit, so getRepeatMode and onPrepareOptionsMenu read the
	 * new value at once. A null or empty feedback skips the toast, as the options menu passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = 
				getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Asks the manager to write the current playlist to Audio321506_playlist.json.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.SAVE",
				null, this, Audio321506_PlaylistManager.class);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME",
				"Audio321506_playlist.json");
		// The SAVE intent names only the file; the list itself is published through
		// setCurrentPlaylist before the service is started.
		Audio321506_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * SHUFFLE only changes the tint to activeColor and keeps the current image; the other modes
	 * reset the image and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Each mode sets its own icon and tint: OFF shows the plain repeat icon in inactiveColor,
	 * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Rebuilds the list from the resource arrays through the manager, in the background.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio321506_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same path string appears in the in-place build in onCreate and as the folder
		// fallback in onPrepareDialog.
		builder.path = "Audio321506" + "/" + "playlist_801473_671848_321506";
		builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist emptyPlaylist = builder.build();

		// The empty list is published to the manager before the request goes out; the intent
		// carries only the resource IDs, the file name and the save flag.
		Audio321506_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio321506_track_files);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio321506_track_titles);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio321506_track_descriptions);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio321506_track_types);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME",
				"Audio321506_playlist.json");
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved list from Audio321506_playlist.json with maxAge in
	 * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * answers.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.LOAD", null,
				this, Audio321506_PlaylistManager.class);
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME",
				"Audio321506_playlist.json");
		intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, 0 when none is (for example in an empty list), together
	 * with the playlist's playback state and current index, in this activity's private
	 * preferences; refreshList scrolls back to that row. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible to mark a paused track;
	 * the state handlers stop it and make the label visible again.
	 */
	private ProgressBlinker blinker = new ProgressBlinker(
			new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}
	);

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands list to the service while keeping the service's place. A service with no playlist
	 * takes list directly. When isSameAs does not match the service's playlist with this.playlist,
	 * it must be isSamePlaylist with list or nothing changes; then the current index is carried
	 * over. Example: the service list is at index 4 but now plays a track found at 2 in list, so
	 * list gets index 2.
	 */
	private void attachPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.validate();
				if (!audioServicePlaylist.isSameAs(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(list)) {
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto list even when isSameAs matched.
				list.playbackState = audioService.getPlaybackState();
			}

			// playIndex returns to 0 whenever a playlist is handed over, as in playTrack and
			// onClick.
			audioService.setPlaylist(list);
			audioService.playIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its listener for clicks and menus,
	 * or repoints the existing one at the current playlist. Then it scrolls to the row saved by
	 * savePreferences and, if a start is pending, plays track 0 when the service is stopped or
	 * paused on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter =
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio321506);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter)adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int firstVisibleItem = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}

			if (pendingStart && playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatch))
				{
					playTrack(0);
				}

				pendingStart = false;
			}
		}
	}

	/**
	 * Puts an indeterminate spinner in the refresh item's place; without the item yet, the request
	 * waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Replaces the progress dialog with the info dialog for item. The work is posted to handler so
	 * it runs on the main thread. With stream metadata a non-empty stream title is appended after
	 * two line separators, for example A, a blank line, then B; the stream text has five lines:
	 * online state, current and unique listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoLoader = null;
		gettingTrackInfo = null;

		final Handler innerHandler = handler;
		if (innerHandler != null) {
			innerHandler.post(new Runnable() {
				@Override public final void run() {
					// removeDialog drops the progress dialog completely, so the next showDialog
					// builds it afresh and its onPrepareDialog starts a new load.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String lineSep = System.getProperty("line.separator");

					if (metadata != null &&
							metadata != ShoutcastMetadata.empty())
					{
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						String value = null;
						StringBuilder builder =
								new StringBuilder();

						value = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						builder
								.append(value)
								.append(lineSep);

						value = getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners);
						builder
								.append(value)
								.append(lineSep);

						value = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						builder
								.append(value)
								.append(lineSep);

						value = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						builder
								.append(value)
								.append(lineSep);

						value = getString(R.string.metadata_bitrate, metadata.bitrate);
						builder.append(value);

						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					String url = item.uri;

					isNewSource(url);
				}
			});
		}
	}

	/**
	 * True when the device reports a phone type other than PHONE_TYPE_NONE; with no telephony
	 * service at all it is treated as a phone.
	 */
	private boolean isPhone() {
		boolean result = false;

		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			result = true;
		}
		else {
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Back from the write-settings screen: if the right is now granted and a request is pending,
	 * the flow continues at the storage permission step; if not, the request is dropped. Other
	 * request codes only reach the superclass.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				boolean canWrite = canWriteSettings();

				if (canWrite) {
					if (pendingRequestCode != -1 &&
							pendingTrackIndex != -1)
					{
						setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control-bar buttons. Play hands this playlist to the service and plays its
	 * current index, so it can pull the service away from another playlist; prev and next drive
	 * the service only when it holds this playlist, and otherwise only move the local current
	 * index and redraw.
	 */
	@Override public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playIndex = 0;

				Intent action = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Without a playlist the index defaults to 0.
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				action.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TRACK_INDEX", index);
				action.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.PLAYER_TYPE", 0);
				startService(action);

				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent action = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(action);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent action =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(action);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent action = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(action);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent action = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(action);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between its two modes; any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Context entries carry the track index as the item ID and the action as the group ID (see
	 * onCreateItemMenu). An item ID of -1 goes to the superclass. An unknown group returns
	 * the superclass result at once. Every known group reports true, even when it did nothing, for
	 * example a disabled option.
	 */
	@Override public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = false;

		final int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();

			switch (groupId) {
				case SET_RINGTONE_MENU_GROUP_ID: {
					if (ringtoneEnabled) {
						// The right to write system settings is checked first, the storage
						// permission second in setAudioWithPermission; notification and alarm
						// follow the same two steps.
						if (canWriteSettings()) {
							setAudioWithPermission(SET_RINGTONE_MENU_GROUP_ID, index);
						}
						else {
							requestWriteSettings(SET_RINGTONE_MENU_GROUP_ID, index);
						}
					}
					break;
				}
				case SET_NOTIFICATION_MENU_GROUP_ID: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(SET_NOTIFICATION_MENU_GROUP_ID, index);
						}
						else {
							requestWriteSettings(SET_NOTIFICATION_MENU_GROUP_ID, index);
						}
					}
					break;
				}
				case SET_ALARM_MENU_GROUP_ID: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(SET_ALARM_MENU_GROUP_ID, index);
						}
						else {
							requestWriteSettings(SET_ALARM_MENU_GROUP_ID, index);
						}
					}
					break;
				}
				case SHARE_MENU_GROUP_ID: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String description = describeItem(audioItem);

								// describeItem gives an empty string for an item with neither
								// title nor URI, so the default category's name is shared instead.
								if (description.length() == 0) {
									String defaultLabelStr =
											ResourceUtil.getCategoryName(this, defaultLabel);
									description =
											getString(R.string.listening_to, defaultLabelStr);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case TRACK_INFO_MENU_GROUP_ID: {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							boolean isLive = item.cache.isLiveStream();

							// Only the item is recorded here; the progress dialog's
							// onPrepareDialog picks it up and starts the loader that fits it.
							gettingTrackInfo = item;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				case DOWNLOAD_PLAY_MENU_GROUP_ID: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);

						if (item != null && item.isCacheable() &&
								!item.cache.isLiveStream())
						{
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service. AUTOPLAY true asks
							// for the play that AudioCacheServiceReceiver carries out when a
							// DOWNLOADED broadcast reports it.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", item.uri);
								intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", true);

								startService(intent);
							}

							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case DOWNLOAD_MENU_GROUP_ID: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);

						if (item != null && item.isCacheable() &&
								!item.cache.isLiveStream())
						{
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", item.uri);
								intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				}
				case CANCEL_DOWNLOAD_MENU_GROUP_ID: {
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item = playlist.getItem(index);

							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}
				// Playing a cached track and the play-now entry both go through playTrack with the
				// row index.
				case PLAY_MENU_GROUP_ID:
				case AUTO_PLAY_MENU_GROUP_ID: {
					playTrack(index);

					eventName();
					getActivityTitleForAnalytics();

					break;
				}
				case PAUSE_MENU_GROUP_ID: {
					// Pause and stop act only when the service holds this playlist and the row can
					// play; both are sent to the service as intents.
					if (audioService != null && playlist != null) {
						boolean playlistMatch =
								playlist.isSamePlaylist(audioService.getPlaylist());
						boolean canPlay = playlistMatch && playlist.canPlay(index);

						if (playlistMatch && canPlay) {
							audioService.playIndex = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case STOP_MENU_GROUP_ID: {
					if (audioService != null && playlist != null) {
						boolean playlistMatch =
								playlist.isSamePlaylist(audioService.getPlaylist());
						boolean canPlay = playlistMatch && playlist.canPlay(index);

						if (playlistMatch && canPlay) {
							audioService.playIndex = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case RESET_PROGRESS_MENU_GROUP_ID: {
					if (audioService != null && playlist != null) {
						boolean playlistMatch =
								playlist.isSamePlaylist(audioService.getPlaylist());
						boolean reset = false;
						// On the playlist the service holds, the player seeks to 0 and the stored
						// progress is cleared; otherwise only the stored progress is cleared,
						// which needs the cache service. The list is redrawn only when something
						// was reset.
						if (playlistMatch && playlist.canPlay(index)) {
							audioService.playIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							reset = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								reset = true;
							}
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case DELETE_DOWNLOAD_MENU_GROUP_ID: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item.uri);
							}
							else {
								Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", item.uri);

								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Sets up the controls and list, restores dialog and status state after recreation, and then
	 * gets the playlist: an expandable list is loaded by the manager in the background unless the
	 * manager is already busy, and a plain list is built synchronously from the resource arrays
	 * and shown at once.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio321506_activity_title);

		// The stub is inflated with NO_ID, so the inflated view keeps whatever ID its own layout
		// gives it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton =
				(ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton stopButton =
				(ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row content changes do not resize the RecyclerView itself, which lets it skip relayout
		// of the view on adapter updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultLabel == -1) {
			defaultLabel = ResourceUtil.getDefaultCategory(this);
		}

		// True when an info dialog was open or loading before recreation.
		boolean showingTrackInfoAfterRotation = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelled LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfoAfterRotation = (gettingTrackInfo != null || showingTrackInfo);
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingStart = false;

		// While the manager is loading or expanding, no new request is sent;
		// PlaylistManagerReceiver takes its result, and the spinner comes back if it is expanding.
		if (!Audio321506_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio321506_track_types,
							R.array.Audio321506_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				// The load age is one day normally and 0 when an info dialog is open or was open
				// before recreation.
				if (!showingTrackInfo && !showingTrackInfoAfterRotation) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio321506" + "/" + "playlist_801473_671848_321506";
				builder = builder.withResources(this, R.array.Audio321506_track_files,
						R.array.Audio321506_track_titles, R.array.Audio321506_track_descriptions,
						R.array.Audio321506_track_types);
				builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else {
			// After recreation playlistExpandable came from the saved state; on a fresh start it
			// is computed here.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio321506_track_types,
								R.array.Audio321506_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio321506_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch has arrived yet, so the colors come from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Adjusts the inflated menu: share is pinned with an icon or removed per shareInActionBar,
	 * refresh is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed starts on it now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Builds the two managed dialogs; their contents are filled on each showing in
	 * onPrepareDialog. Closing the info dialog by OK or cancel clears showingTrackInfo, so the
	 * saved state no longer reports it open.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling stops the running loader and forgets the item, and removeDialog
					// makes the next showing build a new dialog; with no loader running,
					// cancelling only dismisses.
					@Override public final void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackInfo = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Cancels a metadata load still in flight and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	/**
	 * goto_current_track scrolls the current row to the top or toasts when there is none. Refresh
	 * saves the list position first, so refreshList can scroll back to it once the expanded list
	 * arrives.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePreferences();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent action =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(action);
				}
				handled = true;
				break;
			}
			// Prefers the service's now-playing title, skipping the no_track placeholder, plus the
			// URI when the item shows it; otherwise describeItem of this playlist's current row;
			// and when both are empty, the default category name. Example: title T with a hidden
			// URI gives listening_to applied to T.
			case R.id.share: {
				String description = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem =
							audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (description.length() > 0) {
							description += " ";
						}
						description +=
								currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					String defaultLabelStr =
							ResourceUtil.getCategoryName(this, defaultLabel);
					description = getString(R.string.listening_to, defaultLabelStr);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

				startActivity(intent);

				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();

		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Before each display, checks the submenu entries matching the stored shuffle and repeat
	 * modes; an unexpected repeat mode checks OFF.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuResourceId =
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleItem =
						shuffleSubMenu.findItem(menuResourceId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				int menuId = -1;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						menuId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default: {
						menuId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem repeatItem = repeatSubMenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs before each showing. For the info dialog it fills the views from the trackInfo fields
	 * and hides each section whose text is empty; for the progress dialog it starts the loader
	 * that fits the pending item.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView =
							(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows track_has_no_title rather than hiding the section.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							String trackHasNoTitle =
									getString(R.string.track_has_no_title);
							titleTextView.setText(trackHasNoTitle);
						}
					}

					View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLineView =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLineView =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text, when the scroll range is known.
								scrollView.post(new Runnable() {
									@Override public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
								);
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				boolean isLive = item.cache.isLiveStream();

				// A live stream is read over the network unless isNewSource matches its URI with
				// lastBadHtml, in which case the dialog opens at once with empty metadata.
				if (isLive) {
					boolean newSource = isNewSource(item.uri);
					if (newSource) {
						gettingTrackInfo = item;
						StreamMetadataLoader loader =
								new StreamMetadataLoader(new Audio321506_StreamMetadataCallback(this, item));
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
					else {
						ShoutcastMetadata metadata = ShoutcastMetadata.empty();
						showTrackInfo(item, metadata);
					}
				}
				else {
					gettingTrackInfo = item;
					Audio321506_MetadataCallback callback = new Audio321506_MetadataCallback(this, item);

					// Bundled tracks are read from the app's assets, under the playlist folder
					// when one is set. Example: folder "f" and url "a.mp3" open "f/a.mp3". A
					// missing asset shows the dialog without metadata. While the playlist is still
					// loading, for example after a rotation, its folder is the path it is built from.
					boolean isLocal = item.isAsset();
					if (isLocal) {
						LocalMetadataLoader assetTask = new LocalMetadataLoader(callback);
						trackInfoLoader = assetTask;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : "Audio321506" + "/" + "playlist_801473_671848_321506";
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e) {
							e.printStackTrace();

							trackInfoLoader = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio321506_TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						// Tracks that are not assets go to CacheMetadataLoader with their URI.
						CacheMetadataLoader loader =
								new CacheMetadataLoader(callback);
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item, the no-track message is posted rather than run in the
				// middle of preparation.
				if (handler != null) {
					handler.post(new Audio321506_NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * A row tap plays that row; negative indexes are ignored.
	 */
	@Override public void onItemSelected(int index) {
		if (index >= 0) {
			playTrack(index);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a valid row; each entry carries the row index as item ID and
	 * its action as group ID. The info entry needs a non-null item, the ringtone entry a phone,
	 * and the cache entries a cacheable item.
	 */
	@Override public void onCreateItemMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					String title = item.title;
					menu.setHeaderTitle(title);
					menu.add(TRACK_INFO_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isPhone()) {
					menu.add(SET_RINGTONE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(SET_NOTIFICATION_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(SET_ALARM_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(SHARE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
				}
				if (item != null && item.isCacheable()) {
					addCacheItems(menu, item, index);
				}
			}
		}
	}

	/**
	 * The cache entries for a cacheable track: play or delete a downloaded one, stop a download in
	 * progress, or download one that is not cached; and pause, stop or start over the track that
	 * is playing.
	 */
	private void addCacheItems(ContextMenu menu, AudioItem item, int index) {
		// Without the cache service the state is NONE and no file is checked, so the three
		// download entries appear.
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
		if (cacheService != null && new File(cacheService.getPath(item.uri)).exists()) {
			menu.add(PLAY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_play);
			menu.add(DELETE_DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_delete_from_cache);
		}
		else if (state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(CANCEL_DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_stop_download);
		}
		else {
			// Group 11 downloads and then plays, group 12 only downloads.
			menu.add(AUTO_PLAY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_play_now);
			menu.add(DOWNLOAD_PLAY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download);
		}
		// Pause, stop and start over appear only on the service's current row of this playlist,
		// and only while the service is not stopped.
		if (isCurrentPlaylistPlaying() && index == playlist.getCurrentIndex() && !audioService.isStopped()) {
			menu.add(PAUSE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_pause);
			menu.add(STOP_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_stop);
			menu.add(RESET_PROGRESS_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_start_over);
		}
	}

	@Override protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * The request code is the menu group ID passed in setAudioWithPermission, so each maps back to
	 * its sound type; a denied or empty result starts nothing. The pending pair is cleared
	 * whatever the outcome, including for codes handed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_MENU_GROUP_ID: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_MENU_GROUP_ID: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_MENU_GROUP_ID: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from being stopped, an expandable screen refreshes the ad and its playlist: an EXPANDED
	 * status expands again from resources, a SAVED status reloads the file with a one-day age
	 * limit, and any other status leaves it.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus state =
					Audio321506_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The dialog scroll is captured only while the info dialog
	 * shows; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View trackInfoScroller =
						trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScroller != null) {
					trackInfoScrollY = trackInfoScroller.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds both services unless already bound, registers the receivers,
	 * then syncs the seek bar, which stays disabled while no audio service is known.
	 */
	@Override protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while one is still pending; onStop unbinds a made or
		// pending bind and resets both flags.
		// Each receiver is registered at most once per start and unregistered in onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound with a plain intent; its connection then switches it to
			// this screen's cache file.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * status task, undoes every bind and registration onStart made, and drops the kept views and
	 * spinner so the next start sets them up again.
	 */
	@Override protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean saved = Audio321506_PlaylistManager.isSavingOrExpanding(this);
			if (!saved) {
				savePlaylistState();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			// A bind that has not connected yet is unbound as well, which withdraws it.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Colors the control bar with the swatch's primary color unless it is -1, then recolors the
	 * controls with secondary, where -1 falls back to the theme.
	 */
	@Override protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout layout =
					(LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(secondary);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321506_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected void onUserLeaveHint() {

	}

	@Override protected boolean isParentReachable() {
		return parentChecker
				.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Takes activeColor from accent, or from the toolbar theme's primary color when accent is -1
	 * (with no toolbar theme it keeps its old value), and inactiveColor as the theme's contrast
	 * color for it, or activeColor without a theme. The indicators take inactiveColor until the
	 * next updateShuffleIndicator or updateRepeatIndicator call tints an active mode.
	 */
	private void applyColors(int accent) {
		if (accent == -1) {
			int theme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themedContext = ThemeUtil.getThemeFor(this, theme);

				activeColor = ThemeUtil.getPrimaryColor(themedContext);
			}
		}
		else {
			activeColor = accent;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themed = ThemeUtil.getThemeFor(this, theme);

			inactiveColor = ThemeUtil.getContrastColor(themed, activeColor);
		}

		ImageView playButton =
				(ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton =
				(ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView =
				(TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView =
				(TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton =
				(ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton =
				(ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator =
				(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView =
				(TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Takes the service from the binder on connect and syncs bar and blink. A service without
	 * tracks receives this playlist; one holding the same playlist is adopted, so screen and
	 * service share one instance and the adapter is repointed; one playing another playlist is
	 * left alone. Disconnecting only clears serviceBound, leaving audioService set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null &&
					audioService != null)
			{
				Playlist servicePlaylist =
						audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					audioService.setAutoResume(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (pendingStart) {
					playTrack(0);
					pendingStart = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
		// switchCache selects this screen's cache file before isLoaded is asked; both use the same
		// name as the LOADED filter in AudioCacheServiceReceiver.
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService =
					(AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio321506_cache.dat");
			// Otherwise the status task starts on the cache's LOADED broadcast.
			if (cacheService.isLoaded("Audio321506_cache.dat")) {
				startCacheStatusTask();
			}
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallback = null;
		}
	};

}

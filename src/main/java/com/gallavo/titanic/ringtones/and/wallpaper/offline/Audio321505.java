/*
 * Shows a playlist of audio tracks with transport controls and per-track menus, and hands
 * playback, caching and ringtone setting to separate services instead of doing that work itself.
 * onStart binds AudioService and AudioCacheService and registers four broadcast receivers. onStop
 * saves an expandable playlist (unless the manager is already saving or expanding), unbinds both
 * services and unregisters the receivers, so the service fields and broadcasts are live only
 * between those two calls. The playlist is built straight from resource arrays, or, when
 * expandable, requested from Audio321505_PlaylistManager by intent; the manager answers by
 * broadcast, and syncServicePlaylist then hands the result to the player. Cache records are
 * reconciled by a background CacheRefreshTask once the cache file is loaded, track details arrive
 * from loader tasks through showTrackInfo, and shuffle and repeat modes are kept in shared
 * preferences and reapplied to every playlist that arrives.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity is the click listener for every transport and indicator button found in onCreate,
 * and the row-click and row-menu listener that setupRecyclerAdapter passes to PlaylistAdapter.
 * onClick, onItemSelected and onCreateItemMenu therefore all act on the same playlist,
 * audioService and cacheService fields as the service callbacks and receivers below.
 */
public class Audio321505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistMenuListener {
    /**
     * Appended to the lower-cased activity type by getEventName, which therefore yields
     * "audio_event".
     */
    public static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Name of the shared-preferences file for the shuffle and repeat modes. setShuffleMode and
     * setRepeatMode write to it, and getShuffleModePref and getRepeatModePref read from it. Every
     * new playlist takes its modes from this file, not from its own fields.
     */
    static private final String PREFS_NAME = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioActivity";
    /**
     * saveListPosition writes these three keys into the activity's own getPreferences file, not
     * into PREFS_NAME. Only the list index is read back, by setupRecyclerAdapter, to restore the
     * scroll position.
     */
    static private final String PREF_LIST_INDEX = "listIndex";
    static private final String PREF_CURRENT_TRACK = "currentTrack";
    static private final String PREF_PLAYER_STATE = "playerState";
    static private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes each of them, and onCreate
     * reads them back when it gets a non-null bundle, so a key added on one side must also be
     * added on the other. A missing string key reads back as null, and the scroll offset falls
     * back to 0.
     */
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String LAST_BAD_HTML = "LastBad7Html";
    static private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static private final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static private final String STATUS_TEXT = "StatusText";

    /**
     * File names passed to the cache service (switchCache, isLoaded) and to the playlist manager
     * (FILENAME_EXTRA). The cache name is also compared with the FILENAME extra of a LOADED
     * broadcast, so loads of other cache files are ignored.
     */
    static private final String CACHE_SERVICE_FILENAME = "Audio321505_cache.dat";
    static private final String PLAYLIST_SERVICE_FILENAME = "Audio321505_playlist.json";

    /**
     * Extra keys carried by the intents this activity sends to the player and cache services, and
     * read from their broadcasts by the receivers below. A key the sender did not set reads back
     * as the default passed to the getter, or as null for strings.
     */
    static private final String EXTRA_TRACK_INDEX = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TRACK_INDEX";
    static private final String EXTRA_PLAYER_TYPE = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.PLAYER_TYPE";
    static private final String EXTRA_STATE = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.STATE";
    static private final String EXTRA_SEEK_POSITION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.SEEK_POSITION";
    static private final String EXTRA_NOW_PLAYING_TEXT = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.NOW_PLAYING_TEXT";
    static private final String EXTRA_ERROR_MESSAGE = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ERROR_MESSAGE";
    static private final String EXTRA_FROM_URI = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI";
    static private final String EXTRA_AUTOPLAY = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY";
    static private final String EXTRA_FILE = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE";
    static private final String EXTRA_FILENAME = "com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME";

    /**
     * Action put on the intent that onStart binds AudioService with. The cache actions below start
     * AudioCacheService directly when it is not bound, as onContextItemSelected does for downloads
     * and deletes.
     */
    static private final String AUDIO_START_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.audio.action.START";
    static private final String CACHE_DOWNLOAD_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DOWNLOAD";
    static private final String CACHE_DELETE_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DELETE";
    /**
     * Broadcasts from the cache service. onStart registers AudioCacheServiceReceiver for exactly
     * these three.
     */
    static private final String CACHE_LOADED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.LOADED";
    static private final String CACHE_DOWNLOADED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DOWNLOADED";
    static private final String CACHE_ERROR_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR";

    /**
     * Player broadcasts handled by AudioServiceReceiver. All five are registered in onStart, but
     * the receiver acts on them only while the player holds a playlist equivalent to this
     * screen's.
     */
    static private final String STATE_CHANGED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.STATE_CHANGED";
    static private final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static private final String POSITION_CHANGED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.POSITION_CHANGED";
    static private final String TRACK_CHANGED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.TRACK_CHANGED";
    static private final String ERROR_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.broadcast.ERROR";

    /**
     * The two result actions are what setRingtoneReceiver is registered for. The three extras
     * carry the track, its playlist folder and the RingtoneManager type in the intent that
     * startSetRingtone builds.
     */
    static private final String RINGTONE_SET_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.RINGTONE_SET";
    static private final String SET_RINGTONE_ERROR_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.ERROR";
    static private final String AUDIO_ITEM_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.AUDIO_ITEM";
    static private final String FOLDER_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.AUDIO_FOLDER";
    static private final String RINGTONE_TYPE_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions sent to Audio321505_PlaylistManager (load, expand, save) and the five broadcasts it
     * answers with. PlaylistManagerReceiver handles all five broadcasts.
     */
    static private final String PLAYLIST_LOAD_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.LOAD";
    static private final String PLAYLIST_EXPAND_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.EXPAND";
    static private final String PLAYLIST_SAVE_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.action.SAVE";
    static private final String PLAYLIST_LOADED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_SAVED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static private final String PLAYLIST_EXPANDED_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_ERROR_ACTION = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.broadcast.ERROR";

    /**
     * Extras of the playlist manager intents. startPlaylistLoad sends the file name and the
     * maximum age. expandPlaylist sends the file name, the four resource-array ids and the
     * save-after-expanding flag. An error broadcast carries a PlaylistStatus constant name under
     * STATUS_EXTRA.
     */
    static private final String FILENAME_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME";
    static private final String MAX_AGE_MILLISECS_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String FILES_RES_ID_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILES_RES_ID";
    static private final String TITLES_RES_ID_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TITLES_RES_ID";
    static private final String DESCRIPTIONS_RES_ID_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String TRACK_TYPES_RES_ID_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String SAVE_AFTER_EXPANDING_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String STATUS_EXTRA = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS";

    /**
     * Context-menu group ids. Every entry added in onCreateItemMenu and addCacheItems uses the
     * row's playlist index as its item id. onContextItemSelected therefore picks the action from
     * the group and the track from the id, so these numbers must stay distinct from each other.
     */
    static private final int MENU_GROUP_SET_RINGTONE = 1;
    static private final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    static private final int MENU_GROUP_SET_ALARM_SOUND = 3;
    static private final int MENU_GROUP_SHARE = 4;
    static private final int MENU_GROUP_TRACKINFO = 6;
    static private final int MENU_GROUP_PLAY_WHEN_DOWNLOADED = 11;
    static private final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    static private final int MENU_GROUP_STOP_DOWNLOAD = 13;
    static private final int MENU_GROUP_PLAY = 14;
    static private final int MENU_GROUP_PLAY_NOW = 15;
    static private final int MENU_GROUP_PAUSE = 16;
    static private final int MENU_GROUP_STOP = 17;
    static private final int MENU_GROUP_START_OVER = 18;
    static private final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The info
     * dialog shows the result; the progress dialog, when prepared, starts the loader that produces
     * it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for requestPermissions. The same value also selects the kind of sound in
     * requestWriteAndSetRingtone and onRequestPermissionsResult: 1 for ringtone, 2 for
     * notification, 3 for alarm. PERMISSION_ACTIVITY_RESULT marks the return from the system
     * write-settings screen in onActivityResult.
     */
    static private final int PERMISSION_RINGTONE_REQUEST = 1;
    static private final int PERMISSION_NOTIFICATION_SOUND_REQUEST = 2;
    static private final int PERMISSION_ALARM_SOUND_REQUEST = 3;
    static private final int PERMISSION_ACTIVITY_RESULT = 50;

    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate and onRestart pass it as the maximum
     * playlist age when they ask the manager to load.
     */
    static private final long DAY_IN_MILLISECS = 86400000L;

    /**
     * Last text put into the title line by setTrackTitle. It is saved with the instance state and
     * put back in onCreate, so the status line survives recreation.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 means unset. onCreate replaces it with the default category, whose name becomes the
     * fallback share text when a track yields none.
     */
    int mediaCategory = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background pass that reconciles cache records with the playlist. startCacheRefresh cancels
     * any previous pass before starting a new one, and onStop cancels the current one and drops
     * it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog shows them.
     * They are saved with the instance state together with the dialog's scroll offset, so an open
     * dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown, and
     * onPrepareDialog reads it to pick a loader. It is saved as a Parcelable while non-null, and
     * cleared by showTrackInfo, by cancelling the progress dialog, or when an asset cannot be
     * opened.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;
    /**
     * URI compared by isNewHtml. When a live stream's URI equals it, onPrepareDialog shows empty
     * stream details at once instead of starting a StreamMetadataLoader. The field is volatile and
     * saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist the manager must expand. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both a playlist and the player are available, in
     * onServiceConnected or setupRecyclerAdapter, and the flag is then cleared. onCreate clears it
     * on every creation.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner. The flag is saved with the instance state, so a
     * spinner requested just before a rotation still appears afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingTrackIndex holds the playlist index passed in as `index`. The ringtone type comes
     * from pendingRequestCode when the action resumes.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending values use -1 to mean nothing is pending. They are reset to -1 once the request
     * ends, whether it was granted, denied, cancelled or turned down in one of the confirm
     * dialogs.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values. applyThemeColors always overwrites iconColor. It overwrites
     * accentColor with the swatch colour, or with the toolbar theme's primary colour when the
     * theme attribute resolves to a non-zero resource.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Last toolbar colour other than -1 received by onToolbarSwatchReady; it is used as the
     * background of the controls.
     */
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * is set before bindService and stays set until onStop, so onStart does not bind a second time
     * while a bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Player and cache service instances taken from the binders. Both are null before the first
     * connection, and onDestroy drops the player reference.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * These flags decide which "set as" and share entries appear in a row's menu and whether their
     * actions run. They all start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the current-time text while the blinker runs; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the activity's
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Player binding callbacks. The connection is live only between bindService, called in onStart
     * or playTrackAt, and unbindService in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service object, so the calls below go straight
            // to the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Reconciles the two playlists. A player with no playlist, or an empty one, takes this
            // screen's. A player already holding an equivalent playlist keeps its own instance,
            // and this screen and the adapter adopt it so they show the player's current index and
            // state. A player holding some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size()) == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the player now starts track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the player's own modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Asks for storage permission if needed, then sets the selected item as ringtone, notification or alarm sound
    private void requestWriteAndSetRingtone(int requestCode, final int index) {
        // The code and index are stored first because the permission result, or the rationale
        // dialog's button, arrives later in a separate callback and needs both to finish the job.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasWriteStoragePermission
                = ContextCompat.checkSelfPermission(this, permissionStr);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, this screen's confirm dialog comes
            // first. OK asks for the permission with the stored code; Cancel, back or a tap
            // outside clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int clickIndex) {
                                switch (clickIndex) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio321505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending values are
            // cleared. A request code other than the three known ones sets nothing.
            switch (requestCode) {
                case PERMISSION_RINGTONE_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_SOUND_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // switchCache points the service at this screen's cache file before isLoaded is asked
            // about that same file.
            cacheService.switchCache(CACHE_SERVICE_FILENAME);
            // Otherwise the refresh starts on the cache's LOADED broadcast.
            if (cacheService.isLoaded(CACHE_SERVICE_FILENAME)) {
                startCacheRefresh();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Toggles the current-time text between visible and invisible on each tick. With blinkOn
     * starting false, the first tick hides the text and the second shows it. The blinker runs
     * while playback is paused; callers stop it and force the text visible when playback starts,
     * stops or prepares.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run reschedules itself only if the
     * player is still playing, so the loop ends by itself after a pause or stop. A position of -1
     * sets the bar to -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemSelected(int index) {
        // A row tap plays the tapped track through playTrackAt. Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row; every entry's item id is the row's playlist
        // index. An invalid index or a missing playlist gives an empty menu. The track-info entry
        // appears only when the row has an item, and the ringtone entry also needs a telephony
        // radio.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACKINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (allowNotification) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (allowAlarm) {
                    menu.add(MENU_GROUP_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (allowShare) {
                    menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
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
        // Without a bound cache service, the state counts as NONE and hasCachedFile is false, so
        // only the three download entries are offered.
        CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // A file on disk takes precedence over the service's recorded state, so a cached track
        // never gets the stop-download entry, even if its record says DOWNLOADING.
        if (hasCachedFile(item.uri)) {
            menu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(MENU_GROUP_DELETE_FROM_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        } else if (state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(MENU_GROUP_STOP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_stop_download);
        } else {
            menu.add(MENU_GROUP_PLAY_NOW, index, Menu.NONE, R.string.audio_context_menu_play_now);
            menu.add(MENU_GROUP_PLAY_WHEN_DOWNLOADED, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_DOWNLOAD_TO_CACHE, index, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Transport entries are added only for the row that is the current track of the playlist
        // the player holds, and only while the player is not stopped.
        if (isPlayingCurrentPlaylist() && index == playlist.getCurrentIndex() && !audioService.isStopped()) {
            menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_START_OVER, index, Menu.NONE, R.string.audio_context_menu_start_over);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Dispatches on the group id and uses the item id as the playlist index. An id of -1 goes
        // straight to the superclass, and unknown groups return the superclass's answer. Every
        // known group reports the item as handled, even when its guards stop it from acting.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NOW: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PLAY_WHEN_DOWNLOADED: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. A bound service is called
                        // directly. Otherwise the service is started with the URI and the autoplay
                        // flag, and when that flag is set its later DOWNLOADED broadcast plays the
                        // track through AudioCacheServiceReceiver.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.cache.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as play-when-downloaded, but with autoplay false, so the file is
                        // only stored and the DOWNLOADED broadcast starts nothing.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.cache.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DELETE_FROM_CACHE: {
                    // Delete the item from the cache service
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Unlike stop-download, deletion still works without a bound service:
                            // the service is started with the delete action and the track's URI.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(CACHE_DELETE_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_STOP_DOWNLOAD: {
                    // Cancelling needs a bound service; without one, the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SET_RINGTONE: {
                    if (allowRingtone) {
                        // Setting a sound takes two permission steps. The system write-settings
                        // grant is checked first, on API 23 and later, through
                        // requestWriteSettingsPermission when it is missing. Storage write access
                        // is then checked inside requestWriteAndSetRingtone.
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(PERMISSION_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SET_ALARM_SOUND: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestWriteAndSetRingtone(PERMISSION_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SHARE: {
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text comes from the chosen row and falls back to the
                                // category name when the row yields none. A missing item or
                                // playlist shows a toast, and nothing is sent.
                                String message = getListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceUtil.getCategoryName(this, mediaCategory));
                                }
                                // ACTION_SEND with type text/plain lets the user pick any app that
                                // accepts plain text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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

                case MENU_GROUP_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.cache.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads pendingTrackItem to choose which loader to
                            // start.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                case MENU_GROUP_PAUSE: {
                    // Pause applies only when the player holds this playlist and the row is
                    // playable. The command goes to the player as a service intent rather than a
                    // direct call.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.playIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_STOP: {
                    // Stop uses the same guard as pause and also reaches the player through a
                    // service intent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.playIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_START_OVER: {
                    if (audioService != null) {
                        // When the player holds this playlist and the row is playable, playback
                        // seeks to 0 and the stored cache progress for the row is reset. Otherwise
                        // only the stored progress is reset, which needs a bound cache service.
                        // The list is redrawn only when something was reset. Both paths need a
                        // bound player.
                        if (playlist != null) {
                            boolean updateList = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(index)) {
                                audioService.playIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                updateList = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updateList = true;
                            }
                            if (updateList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio321505_activity_title);

        // Get the custom music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons. The other buttons are
        // only given this activity as their click listener.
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

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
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

        // The layout must supply R.id.recycler; it is used without a null check here and in many
        // handlers. A fixed size tells RecyclerView that adapter changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (mediaCategory == -1) {
            mediaCategory = ResourceUtil.getDefaultCategory(this);
        }

        boolean gettingTrackInfo = false;
        // A Parcelable under GETTING_TRACK_INFO means a details lookup was running when the state
        // was saved. It is noted so the playlist request below uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is requested from it, and the reply
        // arrives in PlaylistManagerReceiver. The maximum age is 0 if track info was showing or
        // being fetched, and one day otherwise. A fixed playlist is built at once from the asset
        // path and the four resource arrays, using the stored shuffle and repeat modes.
        if (!Audio321505_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio321505_track_types, R.array.Audio321505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : DAY_IN_MILLISECS);
            } else {
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio321505/playlist_801473_671848_321505";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio321505_track_files,
                        R.array.Audio321505_track_titles,
                        R.array.Audio321505_track_descriptions,
                        R.array.Audio321505_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent; its broadcast will deliver
            // the playlist. Without a saved bundle, the expandable flag and the refresh entry are
            // recomputed. An expansion still in progress gets its spinner back.
            if (savedInstanceState == null) {
                // No saved state to restore the expandable flag from
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio321505_track_types, R.array.Audio321505_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio321505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Control the media stream (music channel) from this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded; -1 remains when no default display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's primary colour until the toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected final boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321505_activity_title);
    }

    @Override
    protected final String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is returning from the system write-settings screen. If the grant was given, the
        // stored request continues with the storage-permission step; if not, the pending request
        // is dropped.
        if (requestCode == PERMISSION_ACTIVITY_RESULT) {
            if (canWriteSettings()) {
                // If we were holding a pending permission, perform the operation now
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestWriteAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear the pending permission if no settings permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the player and starts the playlist's current
            // index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the player only when it holds this playlist. Otherwise
                // they just move this playlist's cursor and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent
                            = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent
                            = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, using the stored preference as the
                // current value.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing showingTrackInfo on OK or cancel stops
                                // onSaveInstanceState and onPrepareDialog from treating the closed
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog, so the next request
                // creates a fresh one. With no task running, cancelling only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action as an action
        if (showShareAction) {
            MenuItem share = (MenuItem) menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, (android.view.Menu) menu, false);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Stop any AsyncTask we may be running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending track and the player reference are cleared here. The player connection
        // itself is released in onStop.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the manager is asked to expand, so
                // setupRecyclerAdapter can restore it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rv = true;
                break;
            }

            case R.id.share: {
                // The share text prefers the player's current track: its title, unless that is the
                // no-track text, plus the URI when the item shows it. Without a track in the
                // player, the playlist's current item is used. An empty result falls back to the
                // category name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceUtil.getCategoryName(this, mediaCategory));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                rv = true;
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // no valid current index.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                rv = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rv = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rv = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rv = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rv = true;
                }
                break;
            }

            default: {
                break;
            }
        }

        return rv || super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause so the list reopens at the same
        // place.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream and description) shows its heading, rule
            // and text only when its value is non-empty, and hides all three otherwise. The title
            // falls back to the no-title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
                // case empty metadata is shown at once. Other tracks read their tags from the APK
                // assets when they are asset tracks, and through the cache by URI otherwise.
                if (trackItem.cache.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamMetadataCallback trackCallback = new StreamMetadataCallback(this, trackItem);
                        StreamMetadataLoader task = new StreamMetadataLoader(trackCallback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    MetadataCallback callback = new MetadataCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        LocalMetadataLoader task = new LocalMetadataLoader(callback);
                        trackInfoTask = task;
                        // Asset paths are relative to the playlist folder when it is non-empty.
                        // For example, folder "F" and uri "a.mp3" open "F/a.mp3". While the playlist
                        // is still loading, for example after a rotation, its folder is the path it
                        // is built from.
                        try {
                            String uriStr = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio321505/playlist_801473_671848_321505";
                            if (folder != null && !"".equals(folder)) {
                                uriStr = folder + "/" + uriStr;
                            }
                            AssetManager manager = getAssets();
                            AssetFileDescriptor fd = manager.openFd(uriStr);
                            task.execute(fd);
                        } catch (IOException exc) {
                            // The asset could not be opened, so the lookup is abandoned and an
                            // error runnable is posted to the handler.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        CacheMetadataLoader task = new CacheMetadataLoader(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item, a no-track runnable is posted instead.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is about to show, the submenu entries that match the stored modes are
        // checked. A repeat mode outside the three listed falls to the OFF entry.
        MenuItem shuffleItem = (MenuItem) menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subItem = (MenuItem) shuffleSubMenu.findItem(
                        getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = (MenuItem) menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = (MenuItem) repeatSubMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Each granted code sets its kind of sound for the stored pendingTrackIndex. A denial or
        // an empty result array sets nothing. In every case, including codes passed to the
        // superclass, the pending values are cleared afterwards.
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case PERMISSION_NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case PERMISSION_ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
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

    @Override
    protected final void onRestart() {
        super.onRestart();
        // On return to a stopped screen with an expandable playlist, ads are refreshed. A playlist
        // the manager reports as expanded is expanded again, and a saved one is reloaded with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio321505_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // Load the selected media type
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the start action and player type 0. serviceBinding is set first, so a
        // second onStart before onStop does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // all four and sets them to null, so each registration pairs one-to-one with an
        // unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_LOADED_ACTION);
            filter.addAction(CACHE_DOWNLOADED_ACTION);
            filter.addAction(CACHE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(BROADCAST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed now; onServiceConnected refreshes it again once the player
        // connects.
        updateSeekBar();
    }

    @Override
    protected final void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio321505_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The refresh task reads the service fields from a background thread, so it is cancelled
        // before the services are unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again later.
        // updateSeekBar also takes a null title view as the cue to set the title from the player.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected final void onToolbarSwatchReady(int color, int swatchColor) {
        // -1 means there is no toolbar colour, so the controls keep their current background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor); // Needs to be done regardless of color
    }

    @Override
    protected void onUserLeaveHint() {
    }

    static private String getEventName() {
        return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    private void applyThemeColors(int color) {
        // With -1, the accent is the toolbar theme's primary colour, left unchanged when the theme
        // attribute resolves to 0; any other value becomes the accent directly. The icon colour
        // starts as the accent and becomes its contrast colour under the toolbar theme. Play,
        // pause, previous, next, the title and both time labels take the accent; the shuffle and
        // repeat indicators take the icon colour until their update methods retint them.
        if (color == -1) {
            int toolbarTheme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtil.getThemeFor(this, toolbarTheme);
                accentColor = ThemeUtil.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtil.getThemeFor(this, toolbarTheme);
            iconColor = ThemeUtil.getContrastColor(themedContext, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private String getTypeName(int type) {
        String typeName;
        // Maps a RingtoneManager type to its display name for toasts. Any other value throws
        // IllegalArgumentException; every caller in this class passes one of the three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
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
     * Builds the share text. For example, title "S" with artist "A" and album "B" gives "S (A,
     * B)", and the URI is appended when showsUri holds. An empty title falls back to the URI
     * alone. A non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String getListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            result = audioItem.title;
            if (result != null && result.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // With only album "B" and year "Y", title "S" gives "S (B, Y)". With only the year
                // it gives "S (Y)". With none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                result = audioItem.uri;
            } else {
                result = "";
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void startRefreshAnimation() {
        // If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
        // starts the spinner later. Starting it here clears that remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean rv = true;
        // Below API 23 there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    private boolean hasTelephony() {
        boolean rv = true;
        // When no TelephonyManager is returned, the device is assumed to have telephony. Only
        // PHONE_TYPE_NONE counts as having none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                rv = false;
            }
        }
        return rv;
    }

    private boolean hasCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, final int index) {
        // Stores the pending request, then the OK button opens the system write-settings page for
        // this package. The answer comes back in onActivityResult under
        // PERMISSION_ACTIVITY_RESULT.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int clickIndex) {
                        switch (clickIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.gallavo.titanic.ringtones.and.wallpaper.offline"));
                                startActivityForResult(permissionIntent, PERMISSION_ACTIVITY_RESULT);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must tell them apart by the button index it
        // receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void setCurrentTimeText(String timeStr) {
        // The time views are looked up once and cached. onStop clears only the title view and the
        // seek bar, not these two.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startSetRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and telephony for ringtones. Each failure shows its own toast.
        // Otherwise SetRingtoneService is started with the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.cache.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(AUDIO_ITEM_EXTRA, audioItem);
                            intent.putExtra(FOLDER_EXTRA, playlist.folder);
                            intent.putExtra(RINGTONE_TYPE_EXTRA, type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URI never counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single Toast is created on first use, and only
        // its text changes afterwards.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem pendingTrackItem,
                               final ShoutcastMetadata metadata) {
        // The task and pending item are cleared at once. The dialog work is posted to the handler
        // and so runs on the main thread.
        trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Title example: item title "T" with stream title "Song" gives "T", an empty
                    // line, then "Song". The stream block lists the online status, current and
                    // unique listeners, peak, maximum and bitrate, one per line. Null or empty
                    // metadata leaves only the item title.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = pendingTrackItem.title + eol
                                    + eol + metadata.getTitle();
                        } else {
                            trackInfoTitle = pendingTrackItem.title;
                        }
                        String status = metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast
                                = status + eol
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = pendingTrackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so the dialog shows only the
                    // title, the stream block and the item's description. The scroll restarts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    private void playTrackAt(int index) {
        // The playlist cursor moves first, even when the item or the player turns out to be
        // missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; when it is null, nothing is sent to the player.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Clearing trackTitleView makes the next updateSeekBar set the title from the new
                // track.
                trackTitleView = null;
                // If the player is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then updates the seek bar; otherwise the bar is updated now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the player holds a playlist that is neither this screen's current instance
                // nor equivalent to the new one, it is left untouched. Otherwise the player's
                // current track is carried into the new playlist. Example: the player's list says
                // index 3 while the player is on track X, which sits at 5 in the new list; index 5
                // is found, first by item match and then by URI.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make sure we have the correct current item before we replace the service playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The current index isn't usable; try to find the service's item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's playback state is copied into the new playlist before it is handed
                // over. When the player has no playlist at all, the new one is handed over without
                // that step.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the player, to this playlist, to the indicator and to the
        // preferences, in that order. commit writes synchronously, so a recreation right
        // afterwards reads the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling reorders this playlist at once. The player's playlist is reshuffled only when
        // it does not share this playlist's tracks, and always when this screen has no playlist.
        // Switching to SEQUENTIAL changes only the mode fields.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true);
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible at a time. Pause shows only while the player is
        // playing this screen's playlist.
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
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

    private Playlist.RepeatMode getRepeatModePref() {
        // Reads the stored name, or OFF when none is stored, through valueOf, which throws for a
        // name that is not a RepeatMode constant. The fallbacks to the playlist and the player
        // apply only when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleModePref() {
        // Same as getRepeatModePref, with SEQUENTIAL as the stored default and a ShuffleMode name
        // expected.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential resets the shuffle icon and tints it with the icon colour. Shuffle keeps the
        // current drawable and tints it with the accent colour.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Repeat-one switches to its own icon. Repeat-one and repeat-all end up tinted with the
        // accent colour, and off uses the icon colour.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtil.getThemeColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when a player is bound and holds a playlist equivalent to this screen's. Most
        // control paths use it to choose between commanding the player and acting only on the
        // local playlist.
        boolean rv = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return rv;
    }

    private void saveListPosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the current
        // index and playback state when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setupRecyclerAdapter() {
        // Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls
        // to the saved row. A pending refresh starts track 0 when the player is stopped, or paused
        // on a different playlist. Because && binds tighter than ||, a stopped player qualifies
        // whatever playlist it holds.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio321505));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setCurrentPlaylist before the save
        // intent is sent; the intent itself carries only the file name.
        Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio321505_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_SERVICE_FILENAME);
        Audio321505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. Everything below needs the player to hold
        // this playlist; otherwise the bar is disabled and the buttons are left as they are.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing track schedules progressUpdater; a paused one shows its
                    // position once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the player holds this playlist; the
                        // time label follows the drag in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the player's playing flag, which updatePlayPauseButtons
                // combines again with the same playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager for the stored playlist, passing maxAgeMillis as the maximum age. The
        // reply is a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio321505_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_SERVICE_FILENAME);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // A starting playlist built from the asset path alone is handed to the manager through its
        // static slot. The four resource arrays go as extras, with saving requested after
        // expanding. The reply is an EXPANDED or ERROR broadcast, and the spinner runs until one
        // of them arrives.
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Audio321505_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);

        // Prepare the starting playlist so that the playlist manager will have it
        builder.path = "Audio321505/playlist_801473_671848_321505";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        Audio321505_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the resource IDs for the starting playlist
        intent.putExtra(FILES_RES_ID_EXTRA, R.array.Audio321505_track_files);
        intent.putExtra(TITLES_RES_ID_EXTRA, R.array.Audio321505_track_titles);
        intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio321505_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio321505_track_types);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_SERVICE_FILENAME);
        intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startCacheRefresh() {
        // Only one refresh runs at a time: any previous task is cancelled before the new one
        // starts.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * fields directly. With a bound player, it also queues downloads for QUEUED records when
     * auto-download is on, resets PLAYING or STREAMING records of tracks that are not current to
     * STOPPED, and mirrors the player's state onto the current track. Without a player, it only
     * clears stale downloaded flags. The result says whether any record changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio321505 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean notify = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteRemoved = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the comparison item is
                    // AudioItem.empty(). isCurrentItem then only matters together with
                    // isSamePlaylist, which is false in that case.
                    AudioItem currentItem
                            = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancellation takes effect
                    // between items rather than inside one.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            // Is there a corresponding cache item?
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The downloaded flag is kept only while caching is enabled and the
                                // file still exists. In every other case it is cleared.
                                if (cacheItem.downloaded && !(deleteRemoved && activity.hasCachedFile(uri))) {
                                    // Clear the downloaded status
                                    activity.cacheService.setDownloaded(uri, false);
                                    notify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download applies only to QUEUED records of cacheable,
                                // non-live tracks. Because of the else-if, a QUEUED record is
                                // never reset to STOPPED in the same pass.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.cache.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // No longer playing this item; reset its state
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }

                            // Mirror the player's state on the current item
                            if (isSamePlaylist && isCurrentItem) {
                                // Playing maps to STREAMING or PLAYING depending on whether the
                                // player streams, and paused maps to PAUSED. Any other player
                                // state leaves the record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        notify = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        notify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded-flag rule from the branch above is
                    // applied.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteRemoved && activity.hasCachedFile(uri))) {
                                // Clear the downloaded status
                                activity.cacheService.setDownloaded(uri, false);
                                notify = true;
                            }
                        }
                    }
                }
            }
            return notify;
        }

        @Override
        protected final void onPostExecute(Boolean isChanged) {
            // doInBackground never returns null, so the unboxing here cannot hit null.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action)) {
                SET_RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Keeps the controls in step with the player. Every broadcast is ignored unless the player
     * holds a playlist equivalent to this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if (STATE_CHANGED_ACTION.equals(action)) {
                    String stateStr = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws if the state extra is null or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop, the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }

                        // Preparing shows the new title and the pause button, and resets the bar
                        // and the time to zero before playback begins.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Indicate that the media is starting from the first position
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                        }
                    }

                    // Update any display of current progress/status (progress bar handled separately)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (POSITION_CHANGED_ACTION.equals(action)) {
                    // Position updates apply only once a seek bar is cached; the label follows the
                    // same value.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                    String titleStr = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text shows the no-track text. While the player is stopped, a title
                    // that does not already show the no-track text is blanked.
                    if (titleStr == null || titleStr.length() == 0) {
                        titleStr = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                titleStr = "";
                            }
                        }
                    }
                    setTrackTitle(titleStr);
                } else if (!TRACK_CHANGED_ACTION.equals(action) && ERROR_ACTION.equals(action)) {
                    // An error replaces the title line with its message when one is supplied.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Starts the cache refresh once this screen's cache is loaded, plays a track downloaded with
     * autoplay from its cached file, and shows a failed download's or delete's message in the
     * status line.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CACHE_LOADED_ACTION.equals(action)) {
                // Another cache file finishing its load is ignored.
                if (CACHE_SERVICE_FILENAME.equals(intent.getStringExtra(EXTRA_FILENAME))) {
                    startCacheRefresh();
                }
            } else if (CACHE_DOWNLOADED_ACTION.equals(action)) {
                // An autoplay download starts playing only if its URI is still in this playlist.
                int index = playlist != null ? playlist.indexOf(intent.getStringExtra(EXTRA_FROM_URI)) : -1;
                if (index >= 0 && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    playTrackAt(index);
                }
            } else if (CACHE_ERROR_ACTION.equals(action)) {
                // A failed delete sends its message apart, with the track's URI in FILE.
                String message = intent.hasExtra(EXTRA_ERROR_MESSAGE)
                        ? intent.getStringExtra(EXTRA_ERROR_MESSAGE) : intent.getStringExtra(EXTRA_FILE);
                if (message != null && message.length() > 0) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // isSamePlaylist is computed before the playlist field is replaced, so it compares
                // the player with the old playlist. A player with no playlist counts as the same,
                // and no player counts as not the same.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode previousShuffleMode = getShuffleModePref();
                // The playlist comes from the manager's static slot, not from the broadcast
                // extras; a null slot leaves the screen unchanged. Otherwise the stored modes
                // replace whatever the loaded playlist carries, the player is synced, the list is
                // redrawn and the result is saved again.
                Playlist loadedPlaylist = Audio321505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Use the previous shuffle and repeat mode...
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    savePlaylist();
                    // A player that held the old playlist, or none, is given the new instance
                    // directly.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    updateSeekBar();
                    // The blinker restarts when the player is paused on this playlist.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No stored playlist was usable, so the manager is asked to build one by
                // expansion.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Follows the loaded path but does not save, because the expand intent already
                // asked the manager to save after expanding. The spinner stops even when no
                // playlist is delivered.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode previousShuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio321505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Use the previous shuffle and repeat mode...
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!PLAYLIST_SAVED_ACTION.equals(action) && BROADCAST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra(STATUS_EXTRA);
                if (status != null) {
                    // STATUS_EXTRA must hold a PlaylistStatus constant name. An unknown name
                    // makes valueOf throw IllegalArgumentException. Only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner.
                    PlaylistStatus playlistManagerState = PlaylistStatus.valueOf(status);
                    switch (playlistManagerState) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                        }
                    }
                }
            }
        }
    }
}

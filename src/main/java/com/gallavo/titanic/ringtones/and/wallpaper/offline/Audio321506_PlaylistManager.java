/*
 * Runs playlist jobs on a background worker, one intent at a time: LOAD reads a saved playlist
 * file if it is fresh enough, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The outcome of each job
 * is sent as a DEFAULT-category broadcast, and every failure uses the same ERROR broadcast
 * carrying the status name. The working playlist lives in a static field that other classes read
 * and replace through static accessors. Every status change is also written to shared preferences,
 * so any context can poll progress through readStatus. A CANCEL intent is handled in
 * onStartCommand, before it is queued, by flagging cancellation and cancelling the active loader
 * or expander.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.gallavo.titanic.ringtones.and.wallpaper.offline.Playlist.PlaylistExpander;
import com.gallavo.titanic.ringtones.and.wallpaper.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321506_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a single service run while the
     * process lives; it stays null until a load or expand succeeds or setCurrentPlaylist is
     * called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread in onHandleIntent assigns these fields while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio321506_PlaylistManager() {
        super("Audio321506_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save still in progress is not
        // marked cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would only see the intent after the current job finished; the intent is
        // still queued below and ignored there.
        if (intent != null
                && "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME");
                // The default age limit of 86,400,000 ms is 24 hours; a file saved 2 hours ago has
                // an age of 7,200,000, which is within the limit.
                long maxAge = intent.getLongExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation signal, whether the service flag, the loader or the
                    // expander, turns the result into CANCELLED_LOADING even when a playlist was
                    // read.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced only on a successful load, and the
                            // status stays FRESH as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING if the loader failed without an exception) tells receivers
                        // why nothing was loaded.
                        broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always starts from the current static playlist; with none, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // These are resource ids of string arrays; a missing extra yields id 0.
                    int files = intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles = intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions = intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int types = intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a non-empty filename; a null filename passes
                    // this test but is then rejected by savePlaylist with ERROR_SAVING.
                    boolean doSavePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.expander != null) {
                                String[] fileArray = res.getStringArray(files);
                                String[] titleArray = res.getStringArray(titles);
                                String[] descriptionArray = res.getStringArray(descriptions);
                                String[] typeArray = res.getStringArray(types);
                                // The expander is constructed with only the id and name, so the
                                // remaining metadata is copied from the original before expand and
                                // build produce the new playlist.
                                PlaylistExpander builder = this.expander;
                                builder.description = originalPlaylist.description;
                                builder.artwork = originalPlaylist.artwork;
                                builder.category = originalPlaylist.category;
                                builder.author = originalPlaylist.author;
                                expandedPlaylist = builder.expand(fileArray, titleArray, descriptionArray, typeArray).build();
                            }
                        }
                    }
                    // A cancellation during expansion takes precedence over any playlist that was
                    // built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the SAVED or error broadcast.
                        if (doSavePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the current playlist is; a null playlist or missing
                // filename yields ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME"));
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file and compares its stored timestamp with the time the load started, reading the
     * body only when it is fresh; it returns null for a stale, missing, failed or cancelled load,
     * leaving the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long threshold) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the age.
                long t = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the loader was cancelled or failed, the status stays LOADING and null is
                // returned.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = t - this.loader.timestamp;
                    // a non-positive threshold means the saved playlist never gets stale
                    if (threshold <= 0 || (age >= 0 && age <= threshold)) {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, stored in the field so that onDestroy can see it, and
     * writes it; success broadcasts SAVED with the filename, and failure broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a component that calls readStatus right after this sees the
     * new value; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read shared preferences rather than the field, so they work without a service
     * instance and report the last recorded status even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager", 0);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets other code replace the working playlist; the next EXPAND or SAVE operates on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every caller sets the status just before this, because the broadcast reports this.status;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}

/*
 * Keeps the app's audio cache map and drives three helper services (a file downloader, a cache
 * saver and a cache loader) by starting them with intents and listening for their result
 * broadcasts. Requests come in either as start actions in onStartCommand or as direct calls from
 * clients bound through onBind. The three inner receivers take each helper's results, update the
 * map and send matching AudioCache broadcasts. loadingFileName and savingFileName drop repeat
 * requests and stale results, and pendingFileName lets switchCache save the current cache before
 * it loads the next one. Status changes reported by the map become STATUS_CHANGE broadcasts and
 * also go to an optional bound listener.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheCallback method passes the call to the current map, which is held in the cache field.
 * When cache is null, as it is after onDestroy, getters return empty defaults and setters do
 * nothing.
 */
public class AudioCacheService extends Service implements CacheCallback {

    private final Handler handler = new Handler();
    /**
     * Name of the cache file from the last completed load. It stays "" until a LOADED result
     * arrives. switchCache, isLoaded and onDestroy all read it.
     */
    private String loadedFileName;
    /**
     * Name of the load in progress, or "" when none is running. Loader results for any other name
     * are ignored, and a second load of the same name is skipped.
     */
    private String loadingFileName;
    /**
     * Name of the latest save started, or "" when none is running. Only saver results for this
     * name are acted on, and a new save to the same name is skipped while it is set.
     */
    private String savingFileName;
    /**
     * True from the moment loadCache starts the loader until that load reports LOADED, CANCELLED
     * or ERROR. While it is true, isLoaded returns false.
     */
    private boolean loading;
    private boolean saving;
    /**
     * Optional second receiver of map status changes, set through setListener. It may be null, so
     * each call to it is guarded.
     */
    private CacheCallback.CacheListener listener;
    /**
     * Cache name to load once the running save finishes. "" means nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Replaced entirely by the map the loader sends back, and set to null in onDestroy. It is only
     * ever given AudioCacheMap instances, which is why saveCache and the loader receiver can cast
     * it.
     */
    private CacheCallback cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        // Starts as "" rather than null so that isLoaded and switchCache can compare names without
        // a null check.
        loadedFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder around this instance and call its public methods directly,
        // rather than sending start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a missing map, or the AudioCacheMap.EMPTY constant, with a new map before a
        // listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Sends each status change in the map out as a STATUS_CHANGE broadcast first and then to
        // the bound listener, if there is one. The loader receiver attaches the same forwarding to
        // every map it loads.
        cache.setListener(new CacheCallback.CacheListener() {
            @Override
            public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(fileName, status);
                if ((AudioCacheService.this.listener != null)) {
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is registered only when its field is null. onDestroy unregisters the
        // receivers and sets the fields back to null.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ((downloaderReceiver != null)) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ((saverReceiver != null)) {
                registerAppReceiver(saverReceiver, saverFilter);
                // A newly registered saver receiver starts with no save recorded, so the first
                // saveCache call is never blocked by a stale name.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ((loaderReceiver != null)) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // A newly registered loader receiver likewise starts with no load recorded.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From Android 13 on, the receiver is registered as not exported, so it only gets
        // broadcasts sent from within the app. Older releases have no such flag and use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered before the final save below, so the result of that save is
        // never handled and no pending load can start afterwards.
        if ((downloaderReceiver != null)) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ((saverReceiver != null)) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting savingFileName here means that a save of the same name already in progress
            // cannot block the final saveCache call below.
            savingFileName = "";
        }
        if ((loaderReceiver != null)) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null, because saveCache needs the map. It does nothing
        // if no load has completed, since loadedFileName is then "".
        saveCache(loadedFileName);
        if ((cache != null)) {
            // Removes the map's listener so the map no longer calls back into this destroyed
            // service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up. Every other recognised action is handled in the
        // branches below, and unknown actions have no effect.
        if (!action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.START")) {
            if (action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the default cache file name.
                // LOAD_CACHE below uses the same fallback.
                saveCache(filename == null || filename.length() == 0
                        ? "com.gallavo.titanic.ringtones.and.wallpaper.offline_cache.dat"
                        : filename);

            } else if (action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                loadCache(filename == null || filename.length() == 0
                        ? "com.gallavo.titanic.ringtones.and.wallpaper.offline_cache.dat"
                        : filename);

            } else if (action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DOWNLOAD")) {
                // The FROM_URI extra is the key into the cache map. OVERWRITE and AUTOPLAY default
                // to false, and the boolean result is ignored.
                download(intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI"),
                        intent.getBooleanExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", false));
            } else if (action.equals("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI"));
            }
        }
        // If the system stops the service, it is not started again unless new start intents are
        // waiting.
        return START_NOT_STICKY;
    }

    private void saveCache(final String filename) {
        // Skipped when the name is empty, when there is no map, or when a save to this exact name
        // is already running. A save to a different name still starts, and savingFileName then
        // tracks only the newer one, so the saver receiver ignores the older save's result.
        if ((filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Sends the whole map to AudioCacheSaver as a parcelable extra. The cast holds because
            // cache only ever holds AudioCacheMap instances.
            saverIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saverIntent);
        }
    }

    @Override
    public final CacheItem getItem(final String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getAudioCacheDir() {
        return (cache != null) ? cache.getAudioCacheDir() : "";
    }

    @Override
    public final void setListener(final CacheCallback.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if ((cache != null)) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String fromUri, int progress, final CacheItem.CacheState status) {
        if ((cache != null)) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
        if ((cache != null)) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(final String fromUri, final String toPath) {
        if ((cache != null)) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if ((cache != null)) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached and present, or when a download was started.
     * Returns false when there is no map, the name is empty, or CachePreferences.isEnabled() is
     * false. Example: not overwrite, cached, file present gives READY plus an ALREADY_IN_CACHE
     * broadcast and no download.
     */
    public final boolean download(final String fileName, boolean overwrite, boolean autoPlay) {
        if ((cache == null) || (fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        if (!overwrite && cache.isCached(fileName)) {
            final String toPath = cache.getPath(fileName);
            // The map can record an entry as cached after its file has gone from storage. In that
            // case the code falls through and downloads it again.
            if ((new File(toPath).exists())) {
                cache.setStatus(fileName, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fileName);
                intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH", toPath);
                intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Cached file missing or overwrite requested: download it again
        if (CachePreferences.isEnabled()) {
            // QUEUED is set before the downloader starts, so through the map's listener a
            // STATUS_CHANGE goes out right away.
            cache.setStatus(fileName, CacheItem.CacheState.QUEUED);
            final File dirTest = new File(cache.getAudioCacheDir());
            // The result of mkdirs is ignored. It returns false when the directory already exists,
            // and the call is only there to make sure the directory exists before the downloader
            // writes into it.
            dirTest.mkdirs();
            // A new path is generated and stored on every download, even when an older path
            // exists, and TO_PATH is then read back from the map so both agree.
            final String toPath = cache.generatePath(fileName);
            cache.setPath(fileName, toPath);
            final Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fileName);
            downloader.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH", cache.getPath(fileName));
            downloader.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", autoPlay);
            // The downloader always gets OVERWRITE false. The caller's overwrite flag only decides
            // whether the shortcut for an already cached file is skipped.
            downloader.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.OVERWRITE", false);
            final ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloader.putStringArrayListExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloader);
            return true;
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra. It is sent for failed loads and saves, and for
     * download errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(final String fileName, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers compare strings rather than
        // enum values.
        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.STATUS", status.name());
        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String filename) {
        return (cache != null) ? cache.contains(filename) : false;
    }

    @Override
    public final boolean isCached(final String filename) {
        return (cache != null) ? cache.isCached(filename) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String filename) {
        return (cache != null) ? cache.getStatus(filename) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String filename) {
        return (cache != null) ? cache.getPath(filename) : "";
    }

    @Override
    public final String getTempPath(final String filename) {
        return (cache != null) ? cache.getTempPath(filename) : "";
    }

    @Override
    public final String generatePath(final String filename) {
        return (cache != null) ? cache.generatePath(filename) : "";
    }

    final void loadCache(final String filename) {
        // Skipped when the name is empty, when there is no map, or when a load of the same name is
        // already running. A map must exist even though the load will replace it.
        if (!(filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))) {
            // Only the file name goes to AudioCacheLoader. The loaded map comes back inside the
            // LOADED broadcast that AudioCacheLoaderReceiver handles.
            final Intent saverIntent = new Intent(this, AudioCacheLoader.class);
            saverIntent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(saverIntent);
            // Starting the pending cache's load here means the saver receiver does not need to
            // start it a second time.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /** Whether the named cache is the one loaded, with no load under way. */
    public final boolean isLoaded(final String cacheName) {
        // Example: with loadedFileName "a", this returns true for "a" only while no load is
        // running. As soon as a load of "b" starts, it returns false for "a" as well.
        return cacheName.equals(loadedFileName) && !loading;
    }

    /**
     * An empty name is ignored. If nothing has been loaded yet, the cache is loaded right away.
     * Example: with "a" loaded, switchCache("b") sets pending to "b" and saves "a", and the saver
     * receiver then loads "b" on SAVED, CANCELLED or ERROR. If a save of "a" is already running,
     * that save's result starts the load instead.
     */
    public final void switchCache(final String cacheName) {
        if (cacheName.length() > 0) {
            if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
                loadCache(cacheName);
            } else if (!cacheName.equals(loadedFileName)) {
                // Save the current cache first; the pending one is loaded once saving ends
                pendingFileName = cacheName;
                saveCache(loadedFileName);
            } else {
                // Switching to the cache that is already loaded cancels any switch still waiting.
                pendingFileName = "";
            }
        }
    }

    public final void cancelDownload(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            // Only a DOWNLOADING entry gets a CANCEL intent, and QUEUED or other states are left
            // as they are. The entry itself becomes CANCELLED only when the downloader's CANCELLED
            // broadcast arrives.
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent intent = new Intent("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteCache(final String fromUri) {
        // Returns false when there is no map, the URI is empty, caching is disabled, or the entry
        // is not cached. It returns true when the entry has no path (the entry is left unchanged),
        // when it resets an entry whose file is already gone, or when it starts an asynchronous
        // delete.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) || !CachePreferences.isEnabled() || !cache.isCached(fromUri)) {
            return false;
        }
        final String toPath = cache.getPath(fromUri);
        if ((toPath == null) || (toPath.length() <= 0)) {
            return true;
        }
        if (new File(toPath).exists()) {
            // The entry belongs to this map, even if the service is destroyed or the cache switched
            // before the delete ends.
            final CacheCallback entries = cache;
            // The outcome of the delete reaches this callback later and is reported by broadcast
            // only, not by the return value.
            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        // After a successful delete the entry stays in the map with downloaded set
                        // to false and status READY, the same state the missing-file branch below
                        // sets at once.
                        entries.setDownloaded(fromUri, false);
                        entries.setStatus(fromUri, CacheItem.CacheState.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fromUri);
                        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH", toPath);
                        sendBroadcast(intent);
                    } else {
                        // Formats the localized message with the path that could not be deleted.
                        // The message goes out as ERROR_MESSAGE, and the URI as FILE.
                        final String message = getString(R.string.unable_to_delete_file, toPath);
                        final Intent intent = new Intent();
                        intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE", fromUri);
                        sendBroadcast(intent);
                    }
                }
            });
            deleter.execute(toPath);
        } else {
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Used only when a load or save is cancelled. Download cancellations just set the CANCELLED
     * status in the map.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Acts only on results whose FILENAME matches loadingFileName, so the result of a load that
     * has since been replaced is ignored. Each of its three outcomes clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    loadedFileName = filename;
                    // The old map is dropped without being saved here. switchCache saves it before
                    // it asks for a new load.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The freshly loaded map has none of this service's forwarding, so the
                    // listener from onCreate is attached again.
                    cache.setListener(new CacheCallback.CacheListener() {
                        @Override
                        public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatus(fileName, status);
                            if ((AudioCacheService.this.listener != null)) {
                                AudioCacheService.this.listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The loading state is cleared only after the LOADED broadcast is sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Results for URIs the current map does not contain are ignored, for example after the cache
     * has been switched while a download was running.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (cache.contains(fileName))) {
                    final String path = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH");
                    // A missing PROGRESS extra counts as 0. Each progress update also sets the
                    // status to DOWNLOADING and sends an AudioCache DOWNLOADING broadcast with the
                    // target path.
                    cache.setProgressStatus(fileName, intent.getIntExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.PROGRESS", 0), CacheItem.CacheState.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fileName);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            // This if is separate from the if above. Because the two actions differ, at most one
            // of the two branches runs for any intent.
            if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (cache.contains(fileName))) {
                    final String path = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH");
                    // Marks the entry as downloaded before setting its status. The DOWNLOADED
                    // broadcast passes on the path and the AUTOPLAY flag that the downloader sent
                    // back.
                    cache.setDownloaded(fileName, true);
                    cache.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", false);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI", fileName);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.TO_PATH", path);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (cache.contains(fileName))) {
                    cache.setStatus(fileName, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (cache.contains(fileName))) {
                    cache.setStatus(fileName, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is sent in the FILE extra of the ERROR broadcast.
                    // Otherwise broadcastError sends one with an empty FILE.
                    if (error != null && error.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILE", error);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose name matches savingFileName. Each outcome, including cancelled
     * and error, clears the saving state and starts any pending load, so a failed save does not
     * stall switchCache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        // Clearing pending here as well covers the case where loadCache skipped
                        // the request because a load of that name was already running.
                        pendingFileName = "";
                    }
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.gallavo.titanic.ringtones.and.wallpaper.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}

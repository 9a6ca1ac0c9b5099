/*
 * Contract of the track cache, keyed by source URI: download code pushes progress, status, path
 * and the downloaded flag per URI, screens query them, and the one listener hears every status
 * change by file name.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The cache of downloaded tracks, keyed by each track's source URI.
 */
public interface CacheCallback {

    /** Told of every status change of a cached track. */
    interface CacheListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    /** The folder the downloaded tracks go to. */
    String getAudioCacheDir();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    /**
     * Tells only whether the cache has an entry for the URI, not whether a file is there; isCached
     * answers that.
     */
    boolean contains(String fromUri);

    /** Whether the track was downloaded to a known path. */
    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    /** A new path in the cache folder for the track. */
    String generatePath(String fromUri);
}

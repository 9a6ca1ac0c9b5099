/*
 * Mutable record of one cached track; empty() gives the defaults: an empty path, not downloaded,
 * zero progress and state NONE.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * What the cache knows of one track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";

    public boolean downloaded;

    /** Percent downloaded. */
    public int progress;

    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

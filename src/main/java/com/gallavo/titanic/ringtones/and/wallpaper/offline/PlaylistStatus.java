/*
 * Names each stage of loading, expanding and saving a playlist and its outcomes, with UNKNOWN
 * before any of them.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * What a playlist manager last did, as it stores and broadcasts it.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

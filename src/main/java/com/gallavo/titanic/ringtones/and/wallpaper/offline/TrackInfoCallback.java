/*
 * The single callback through which a track-info lookup reports back.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Told on the main thread of the tags read from a track's file; null when none could be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Holds a track's artist, album and year, each empty by default.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The tags of a track's file.
 */
public class TrackInfo {

    public String artist = "";
    public String album = "";
    public String year = "";
}

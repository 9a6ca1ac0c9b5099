/*
 * Maps the track-type strings of the resource arrays to the four sources, so Playlist can tell
 * bundled, live, remote and feed entries apart and expand only FEED ones.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import java.util.Locale;

/**
 * Where a track comes from, as the playlist arrays name it in their track types: a file bundled
 * in the app's assets, a live stream, a remote file (which may be cached), or a feed or playlist
 * URL whose entries become tracks when the playlist is expanded.
 */
public enum AudioSource {
    ASSET, LIVE, REMOTE, FEED;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    /** The source for a track type of the arrays, e.g. "asset". */
    static AudioSource forType(String type) {
        // Locale.US keeps upper-casing free of locale rules, so " asset " gives ASSET anywhere; an
        // unknown type throws IllegalArgumentException.
        return valueOf(type.trim().toUpperCase(Locale.US));
    }
}

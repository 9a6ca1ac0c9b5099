/*
 * Reads the stored player type from private shared preferences.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;

/**
 * The listener's choices for playing tracks.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // With nothing stored, this returns STREAM. valueOf throws IllegalArgumentException if the
        // stored text names no PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(
                "com.gallavo.titanic.ringtones.and.wallpaper.offline.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

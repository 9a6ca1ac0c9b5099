/*
 * Turns a millisecond position into the player's time text.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import java.util.Locale;

/**
 * Writes a time in a track as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input counts as 0 and milliseconds are truncated, so 65999 gives "1:05" and
        // 3725000 gives "1:02:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

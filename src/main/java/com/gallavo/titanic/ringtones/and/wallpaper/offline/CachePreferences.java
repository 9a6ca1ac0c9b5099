/*
 * Keeps the cache switches in one private SharedPreferences file of the application: caching is on
 * until turned off, auto-download is off unless set, and only the caching switch has a setter
 * here.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether remote tracks are cached.
 */
public final class CachePreferences {

    private static final String ENABLED = "ENABLED";
    private static final String AUTO_DOWNLOAD = "AUTO_DOWNLOAD";

    private CachePreferences() {
    }

    private static SharedPreferences preferences() {
        return AndromoApplication.getInstance().getSharedPreferences(
                "com.gallavo.titanic.ringtones.and.wallpaper.offline.CachePreferences", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return preferences().getBoolean(ENABLED, true);
    }

    /** Whether tracks queued for the cache download by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean(AUTO_DOWNLOAD, false);
    }

    public static void setEnabled(boolean enabled) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences().edit().putBoolean(ENABLED, enabled).apply();
    }
}

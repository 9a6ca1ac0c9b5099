package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether remote tracks are cached.
 */
public final class CachePreferences {

    private static final String ENABLED = "ENABLED";

    private CachePreferences() {
    }

    private static SharedPreferences preferences() {
        return AndromoApplication.getInstance().getSharedPreferences(
                "com.gallavo.titanic.ringtones.and.wallpaper.offline.CachePreferences", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return preferences().getBoolean(ENABLED, true);
    }

    public static void setEnabled(boolean enabled) {
        preferences().edit().putBoolean(ENABLED, enabled).apply();
    }
}

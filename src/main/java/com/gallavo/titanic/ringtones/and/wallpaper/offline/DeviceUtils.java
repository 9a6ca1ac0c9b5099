/*
 * Answers whether device policy lets this app change the wallpaper.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What this device allows.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** Whether the device forbids this app to set the wallpaper, so its actions are hidden. */
    public static boolean isWallpaperDisabled() {
        // isSetWallpaperAllowed exists only from API 24 (N), so older devices are always taken to
        // allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !WallpaperManager.getInstance(AndromoApplication.getInstance()).isSetWallpaperAllowed();
    }
}

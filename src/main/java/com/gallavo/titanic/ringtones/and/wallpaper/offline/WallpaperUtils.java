/*
 * Answers the photo screens' questions on setting a wallpaper. A photo always goes through a
 * chooser, and a toast is the fallback when the WallpaperManager reports no wallpaper support.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Build;
import android.widget.Toast;

/**
 * How the photo screens set a wallpaper on this device.
 */
public final class WallpaperUtils {

    private WallpaperUtils() {
    }

    /** Whether a photo goes to a "set as" chooser rather than straight to the WallpaperManager. */
    public static boolean prefersChooser() {
        return true;
    }

    /** Whether the WallpaperManager cannot take the photo itself when no app takes it. */
    public static boolean isFallbackNeeded() {
        // isWallpaperSupported exists from API 23 on, so older devices answer false without the
        // call being made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !WallpaperManager.getInstance(AndromoApplication.getInstance()).isWallpaperSupported();
    }

    /** Tells the user that the wallpaper cannot be set here. */
    public static void showFallback(Activity activity) {
        Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
}

package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;

/**
 * Looks up the app's resources.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /** The app's theme. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}

/*
 * Static lookups of the app theme and of media category names held as string resources.
 */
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
        // The theme set on the manifest's application element, or 0 when none is set.
        return context.getApplicationInfo().theme;
    }

    /** The category of the app's media, a string resource: the app's name. */
    public static int getDefaultCategory(Context context) {
        return R.string.app_name;
    }

    public static String getCategoryName(Context context, int category) {
        // category is a string resource id, such as the one getDefaultCategory returns. An unknown
        // id throws Resources.NotFoundException.
        return context.getString(category);
    }
}

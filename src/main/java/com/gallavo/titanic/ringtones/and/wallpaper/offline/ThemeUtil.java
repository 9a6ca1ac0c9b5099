/*
 * Resolves attributes of a context's theme into resource ids and colours, and wraps a context in
 * another theme; the colour helpers all resolve through getThemeColor.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the app's themes.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /** The theme or style an attribute of the context's theme names, or 0. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme applied over its own. */
    public static Context getThemeFor(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    /** The colour, faded, for controls that are off beside ones in the full colour. */
    public static int getContrastColor(Context context, int color) {
        // Keeps the red, green and blue bits and replaces the alpha byte with 0x66, so opaque
        // 0xFF336699 becomes 0x66336699; the context is not used.
        return (color & 0x00FFFFFF) | 0x66000000;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Unlike getThemeResource, the result of the resolve is ignored here, and the colour is
        // read from data with references followed.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}

/*
 * Wraps View.findViewById as a static lookup for an ad network's view inside its layout.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.view.View;

/**
 * Finds a network's ad view under an ad layout.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /** The view with the id under root, or null. */
    public static View findView(View root, int id) {
        return root.findViewById(id);
    }
}

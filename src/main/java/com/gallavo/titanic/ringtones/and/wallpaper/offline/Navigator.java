/*
 * Starts screens and ties in the one shared interstitial: navigate shows a loaded ad and then
 * starts the activity, and loadInterstitial asks for a new ad only while none is loaded or on
 * screen. While interstitial is null, navigate only starts the activity and loadInterstitial does
 * nothing.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens.
 */
public final class Navigator {

    private Navigator() {
    }

    /** The interstitial ad shown before a screen opens, when one is loaded. */
    static InterstitialHelperBase interstitial;

    /** Loads an interstitial for the next screen to open, unless one is loaded. */
    static void loadInterstitial(Activity activity) {
        if (interstitial != null && !interstitial.isLoaded() && !interstitial.interstitialShown) {
            interstitial.loadInterstitial(activity);
        }
    }

    public static void navigate(Activity activity, Intent intent) {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show(activity);
        }
        // Starts the screen whether or not show succeeded.
        activity.startActivity(intent);
    }
}

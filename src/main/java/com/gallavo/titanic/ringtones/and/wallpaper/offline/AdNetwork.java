/*
 * Gives each ad network no-op lifecycle hooks that FallbackAdManager calls, so a subclass
 * overrides only the ones it uses.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;

/**
 * An ad network that FallbackAdManager tells of the screen's lifecycle. The project bundles no ad
 * SDK, so a network has nothing to do there unless it overrides these.
 */
public abstract class AdNetwork {

    void onResume(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}

/*
 * Base of an interstitial network's helper: subclasses load, show, reset and destroy the ad, while
 * this class keeps the shared flags and the receiver that learns which track the AudioService
 * paused. beginInterstitial must come before the ad and endInterstitial after it, as they register
 * and unregister that receiver on the application context. The failure and close callbacks clear
 * interstitialShown, which Navigator checks before loading another ad.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * An interstitial ad of one network, shown when the app opens a screen. While it shows, the audio
 * that was playing is paused: the AudioService tells which track it paused, and the helper has it
 * resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {

    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    /** The screen the ad shows over, while it shows. */
    Activity interstitialActivity;
    /** Whether the AudioService was reached when the ad began. */
    boolean serviceExists;
    /** Whether an ad is on screen. */
    boolean interstitialShown;
    /** The track paused for the ad, to resume when it closes. */
    AudioItem pendingAudioItem;

    /**
     * Each PAUSED_IF_PLAYING broadcast replaces pendingAudioItem; one without the extra sets it to
     * null.
     */
    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pendingAudioItem = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
        }
    };

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected abstract void reset();

    protected abstract void destroy();

    protected abstract int getNetworkId();

    /** Listens for the track the AudioService pauses for the ad. */
    void beginInterstitial(Activity activity) {
        // Cleared first so a track from an earlier ad is never resumed.
        pendingAudioItem = null;
        IntentFilter filter = new IntentFilter(P + "broadcast.PAUSED_IF_PLAYING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context so it outlives the screen; unregistering without a
        // matching register throws IllegalArgumentException, so begin and end must pair up.
        activity.getApplicationContext().registerReceiver(pausedReceiver, filter);
    }

    void endInterstitial(Context context) {
        context.getApplicationContext().unregisterReceiver(pausedReceiver);
    }

    /** No ad came: screens open without one. */
    void onInterstitialLoadFailed() {
        interstitialShown = false;
    }

    void onInterstitialClosed() {
        interstitialShown = false;
    }
}

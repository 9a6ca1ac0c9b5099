/*
 * Base of the banner networks: a subclass sets up an ad in a placeholder and layout, loads it and
 * reports whether one is available. fallbackListener and incrementedFallback are package-level
 * state that the fallback chain reads and sets.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A network that serves banners into a screen's ad layout. One that fails hands the layout to its
 * fallbackListener for the next network.
 */
public abstract class BannerAdNetwork extends AdNetwork {

    FallbackListener fallbackListener;

    /** Whether this network was chosen by FallbackAdManager rather than asked first. */
    boolean incrementedFallback;

    public abstract boolean initializeAd(Activity activity, ViewGroup adPlaceHolder, int layoutId);

    protected abstract int getAdViewId();

    protected abstract boolean loadAd(Activity activity, View adPlaceHolder);

    protected abstract boolean isAdAvailable();
}

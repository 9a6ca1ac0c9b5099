/*
 * Inert BannerAdNetwork: each boolean override returns false without touching the activity or the
 * placeholder, and getAdViewId returns 0.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that does nothing.
 */
public final class NoOpAdNetworkM extends BannerAdNetwork {

    @Override
    public final boolean initializeAd(Activity activity, ViewGroup adPlaceHolder, int layoutId) {
        // no-op
        return false;
    }

    @Override
    protected final int getAdViewId() {
        return 0;
    }

    @Override
    protected final boolean loadAd(Activity activity, View adPlaceHolder) {
        // no-op
        return false;
    }

    /**
     * Reports that no ad is available, whatever calls came before.
     */
    @Override
    protected final boolean isAdAvailable() {
        // no-op
        return false;
    }
}

/*
 * The last network of the banner chain: every method reports failure or no ad, and the view id is
 * zero, so nothing is loaded or shown.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The banner network FallbackAdManager falls back to. No SDK stands behind it, so it reports no ad.
 */
public final class FallbackBannerNetwork extends BannerAdNetwork {

    @Override
    public final boolean initializeAd(Activity activity, ViewGroup adPlaceHolder, int layoutId) {
        // False tells the caller that no ad was set up in the placeholder.
        return false;
    }

    @Override
    protected final int getAdViewId() {
        return 0;
    }

    @Override
    protected final boolean loadAd(Activity activity, View adPlaceHolder) {
        return false;
    }

    @Override
    protected final boolean isAdAvailable() {
        return false;
    }
}

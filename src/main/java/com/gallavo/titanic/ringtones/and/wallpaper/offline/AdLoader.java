/*
 * Fills a screen's banner layout by trying the primary network first and handing any failure to
 * one FallbackAdManager that all screens share. load remembers the last activity and layout
 * through weak references, so refresh can ask again for the same banner without keeping a finished
 * screen in memory.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Fills a screen's banner layout: the primary network is asked first, and a failure goes to
 * FallbackAdManager for the next network. The layout stays empty when no network serves.
 */
public final class AdLoader {

    /**
     * One instance for all screens, so its fallback position is shared and load must reset it
     * before every new request.
     */
    private static final FallbackAdManager fallbackManager = new FallbackAdManager();

    /**
     * Weak so a finished activity can still be garbage collected; get() returns null once it has
     * been.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private static WeakReference<LinearLayout> lastAdLayout = new WeakReference<>(null);

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        lastActivity = new WeakReference<>(activity);
        lastAdLayout = new WeakReference<>(adLayout);
        // Without this reset, a new screen would continue down the fallback chain from wherever
        // the previous screen stopped.
        fallbackManager.resetFallbackIndex();

        BannerAdNetwork network = new PrimaryAdNetwork();
        network.fallbackListener = fallbackManager;
        // Both steps must succeed. Because of short-circuit evaluation, loadAd is skipped when
        // initializeAd fails.
        if (network.initializeAd(activity, adLayout, adLayout.getId()) && network.loadAd(activity, adLayout)) {
            FlurryAnalytics.logBannerAd();
        } else {
            network.fallbackListener.getNextFallbackNetwork(activity, adLayout);
        }
    }

    /** Asks again for the banner of the screen that loaded last, when it restarts. */
    public static void refresh() {
        // Does nothing when the activity has been collected or is finishing. A layout that has
        // been collected reaches load as null and is ignored there.
        Activity activity = lastActivity.get();
        if (activity != null && !activity.isFinishing()) {
            load(activity, lastAdLayout.get());
        }
    }
}

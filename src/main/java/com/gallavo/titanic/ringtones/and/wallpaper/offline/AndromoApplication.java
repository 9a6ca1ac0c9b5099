/*
 * Keeps the single Application instance in a static field for code that has no Context, and sets
 * up analytics and the interstitial helper when the process starts.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Application;

/**
 * The application: keeps its instance for classes that have no context of their own, and starts
 * the analytics session.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public AndromoApplication() {
        // Set here, not in onCreate: content providers are created before Application.onCreate.
        instance = this;
    }

    /**
     * Returns null only before the Application has been constructed;
     * AudioCacheMap.getAudioCacheDir relies on this being set.
     */
    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before startSession on the next line.
        com.flurry.android.a.a(this, new FlurryAnalyticsCallback());
        FlurryAnalytics.startSession();
        // Set once per process. Activities are created after Application.onCreate, so
        // AndromoActivity.onCreate always finds it assigned.
        Navigator.interstitial = new AdMobInterstitialHelper(getString(R.string.admob_interstitial_unit_id));
    }
}

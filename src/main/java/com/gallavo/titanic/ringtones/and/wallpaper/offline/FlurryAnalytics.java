/*
 * Sends page_view and banner_ad events through a.a, each carrying a fixed package_name, and starts
 * a session through a.b. Every method goes ahead only when a.a() returns true, and isEnabled
 * returns that same result.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAnalytics {

    public static void logPageView(String activityName) {
        if (a.a()) {
            Map<String, String> pageViewParams = new HashMap<>();
            pageViewParams.put("package_name", "com.example.titanic.ringtones.and.wallpaper.offline");
            // A null or empty name leaves package_name as the only entry in the map.
            if (activityName != null && !activityName.equals("")) {
                pageViewParams.put("activity_type", activityName);
            }
            a.a("page_view", pageViewParams);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void startSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void logBannerAd() {
        if (a.a()) {
            Map<String, String> bannerAdParams = new HashMap<>();
            bannerAdParams.put("package_name", "com.example.titanic.ringtones.and.wallpaper.offline");
            a.a("banner_ad", bannerAdParams);
        }
    }
}

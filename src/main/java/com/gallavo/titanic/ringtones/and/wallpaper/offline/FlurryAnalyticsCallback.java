/*
 * Implements b's a() by passing a package_name pair to a.a, then sending an app_launch event whose
 * map carries the same package_name.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class FlurryAnalyticsCallback implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.example.titanic.ringtones.and.wallpaper.offline");
        Map<String, String> appLaunchParams = new HashMap<>();
        appLaunchParams.put("package_name", "com.example.titanic.ringtones.and.wallpaper.offline");
        a.a("app_launch", appLaunchParams);
    }

}

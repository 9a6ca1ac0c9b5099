package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens.
 */
public final class Navigator {

    private Navigator() {
    }

    public static void navigate(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}

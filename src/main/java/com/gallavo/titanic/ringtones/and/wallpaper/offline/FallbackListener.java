/*
 * Callback a failing banner network uses to hand its placeholder to the next network, or to
 * restart the chain.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.view.View;

/**
 * Told by a banner network that failed, so that the next network can try the same ad layout.
 */
public interface FallbackListener {

    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View adPlaceHolder);
}

/*
 * Checks how ad requests move FallbackAdManager's static fallbackIndex. AdLoader.load starts a
 * fresh request, and each getNextFallbackNetwork call with a layout advances the index by one. The
 * index is read by reflection. Because it is static, it carries over between manager instances and
 * tests, so each test sets a known starting point itself.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /**
     * getInt(null) reads the static field; the lookup throws if the field is renamed, and the read
     * throws if it stops being static.
     */
    private static int fallbackIndex() throws Exception {
        Field field = FallbackAdManager.class.getDeclaredField("fallbackIndex");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void bannerRequestFallsThroughToTheManagerAndLeavesTheLayoutEmpty() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout adLayout = new LinearLayout(activity);
        // Advancing first makes the index nonzero, so the check after load shows that load resets
        // it.
        new FallbackAdManager().getNextFallbackNetwork(activity, adLayout);

        AdLoader.load(activity, adLayout);
        // reset to 0 by the new request, then advanced once when the primary network failed
        assertEquals(1, fallbackIndex());
        assertEquals(0, adLayout.getChildCount());

        AdLoader.refresh();
        // A refresh neither advances the index nor adds a view to the layout.
        assertEquals(1, fallbackIndex());
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void fallbackIndexAdvancesPerRequestAndResets() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        FallbackAdManager manager = new FallbackAdManager();
        manager.resetFallbackIndex();
        assertEquals(0, fallbackIndex());
        manager.getNextFallbackNetwork(activity, new LinearLayout(activity));
        manager.getNextFallbackNetwork(activity, new LinearLayout(activity));
        assertEquals(2, fallbackIndex());
        // A null layout leaves the index at 2.
        manager.getNextFallbackNetwork(activity, null);
        assertEquals(2, fallbackIndex());
        manager.resetFallbackIndex();
        assertEquals(0, fallbackIndex());
    }
}

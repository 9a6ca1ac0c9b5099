/*
 * Creates the launcher activity, prints its title after a "== " marker, then prints each adapter
 * item indented by two spaces, one per line; it asserts nothing.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app on its launcher screen under Robolectric and prints what the screen shows
 * (README: the start command). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        Shadows.shadowOf(list).populateItems();
        // Rows are read from the adapter, so each item's toString is what gets printed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}

/*
 * Checks the launcher screen under Robolectric. Its list shows three named rows, and clicking the
 * third starts Gallery153163. Creating it writes session and event lines under one log tag, which
 * flurryLog gathers from ShadowLog.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns just the message text of every entry logged under that tag, in logged order, so
     * assertions can use contains and startsWith.
     */
    private static List<String> flurryLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launcherListsTheThreeScreensAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // populateItems lays out the rows so that getChildCount and getChildAt see all three.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        assertEquals("Ringtones 1", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Ringtones 2", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Wallpapers", ((TextView) list.getChildAt(2)).getText().toString());

        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Gallery153163", started.getComponent().getClassName());
    }

    @Test
    public void appLaunchAndPageViewAreRecorded() {
        Robolectric.setupActivity(MainActivity.class);
        List<String> log = flurryLog();
        assertTrue(log.toString(), log.contains("session started"));
        // The expected package_name is a fixed literal that differs from the test's Java package,
        // so it must match whatever the app reports as its package at launch.
        assertTrue(log.toString(), log.contains(
                "event app_launch {package_name=com.example.titanic.ringtones.and.wallpaper.offline}"));
        // page_view is matched by prefix and one parameter because its other parameters are not
        // pinned.
        assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("event page_view") && m.contains("activity_type=Home")));
    }
}

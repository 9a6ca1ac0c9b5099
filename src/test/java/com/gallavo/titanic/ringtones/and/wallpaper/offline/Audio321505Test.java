package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio321505Test {

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        cacheService = AudioServiceTest.bindable(AudioCacheService.class, null, Robolectric.buildService(AudioCacheService.class).create().get());
        audioService = AudioServiceTest.bindable(AudioService.class, "com.gallavo.titanic.ringtones.and.wallpaper.offline.audio.action.START", Robolectric.buildService(AudioService.class).create().get());
    }

    /** Hands the services the app started to their running instances, as the system would. */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Audio321505 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlBarFollows() {
        Audio321505 activity = Robolectric.buildActivity(Audio321505.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Tone 2", ((TextView) recycler.getChildAt(1).findViewById(R.id.title)).getText().toString());

        recycler.getChildAt(1).performClick();
        deliverStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }
}

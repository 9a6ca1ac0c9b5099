/*
 * Drives the launcher and the interstitial helper kept in Navigator.interstitial, while one real
 * AudioService instance receives by hand the start intents that Robolectric only queues. Each test
 * opens the launcher, clicks its third row and then checks three things together: that the gallery
 * screen is still started, which audio actions reached the service, and the helper's state flags.
 * Advancing the main looper by one second moves each test from the paused phase to the
 * after-interstitial phase.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    private Application app;
    private AudioService audioService;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Every prepared media item reports a 60000 ms duration and no preparation delay, so
        // prepare completes without a simulated wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioServiceTest.bindable(AudioCacheService.class, null, Robolectric.buildService(AudioCacheService.class).create().get());
        audioService = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Robolectric records started services without running them. This drains that queue, logs the
     * action of each intent aimed at AudioService and passes the intent to the single
     * audioService, dropping intents for other services. actions keeps growing across calls, so
     * indexes 0 and 1 in the tests are the first and second delivered actions.
     */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                actions.add(intent.getAction());
                audioService.onStartCommand(intent, 0, 1);
            }
        }
        Audio321505Test.idle();
    }

    private MainActivity openLauncherAndChooseTheGallery() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        Audio321505Test.idle();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Position 2 is the third row, the one that starts Gallery153163; populateItems must run
        // first so the row views exist to be clicked.
        shadowOf(list).performItemClick(2);
        return launcher;
    }

    @Test
    public void aLoadedInterstitialShowsBeforeTheScreenAndPlayingAudioPausesAndResumes() {
        audioService.setPlaylist(AudioServiceTest.bundledPlaylist(app));
        // Starts track index 1, which is "Tone 2" because indexes count from zero, so something is
        // playing for the interstitial to pause.
        audioService.onStartCommand(new Intent(audioService.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        Audio321505Test.idle();
        // The later flag checks read fields of this helper, so it must be an
        // AdMobInterstitialHelper before the launcher is opened.
        assertTrue(Navigator.interstitial instanceof AdMobInterstitialHelper);

        MainActivity launcher = openLauncherAndChooseTheGallery();
        assertTrue(Navigator.interstitial.interstitialShown);
        assertEquals(Gallery153163.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        deliverStartedServices();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", actions.get(0));
        assertTrue(audioService.isPaused());
        assertEquals("Tone 2", Navigator.interstitial.pendingAudioItem.title);

        // One second on the main looper's clock runs delayed work posted during the click. The
        // test then expects PLAY_IF_PAUSED as the second action, the same track playing again and
        // the shown flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        deliverStartedServices();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", actions.get(1));
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", audioService.getCurrentTitle());
        assertFalse(Navigator.interstitial.interstitialShown);
    }

    @Test
    public void withNothingPlayingNothingResumesAndAFailedLoadLeavesNavigationAsItWas() {
        openLauncherAndChooseTheGallery();
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        deliverStartedServices();
        // Only the pause request was recorded: with nothing playing, no resume follows and the
        // service stays stopped.
        assertEquals(1, actions.size());
        assertTrue(audioService.isStopped());

        // Replaces the shared helper with one built from an empty id, which the test expects not
        // to load; navigation must still start the gallery and send no further audio action.
        Navigator.interstitial = new AdMobInterstitialHelper("");
        MainActivity launcher = openLauncherAndChooseTheGallery();
        assertFalse(Navigator.interstitial.isLoaded());
        assertEquals(Gallery153163.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        deliverStartedServices();
        assertEquals(1, actions.size());
    }

    /** A screen on which the AudioService cannot be found. */
    public static final class NoAudioActivity extends Activity {
        @Override
        public ComponentName startService(Intent service) {
            // Returning null is how startService reports that no matching service was found, which
            // is the case this screen produces.
            return null;
        }
    }

    @Test
    public void aHelperWhoseServiceIsAbsentRollsItsStateBack() {
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        Activity activity = Robolectric.setupActivity(NoAudioActivity.class);
        helper.loadInterstitial(activity);
        Audio321505Test.idle();
        // show still returns true, but with the service reported missing the helper is expected to
        // undo its flags at once and, after one second, to have dropped its ad as well.
        assertTrue(helper.show(activity));
        assertFalse(helper.serviceExists);
        assertFalse(helper.interstitialShown);
        assertNull(helper.interstitialActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(helper.interstitialAd);
    }
}

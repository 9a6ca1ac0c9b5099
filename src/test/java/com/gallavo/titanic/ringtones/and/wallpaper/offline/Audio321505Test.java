/*
 * Robolectric tests that drive the Audio321505 playlist screen against real AudioService and
 * AudioCacheService instances made in setUp. The screen talks to the player through started
 * services, which Robolectric only records. deliverStartedServices feeds the AudioService intents
 * to onStartCommand and collects every other one in otherServices, where lastStarted and
 * runDownload find downloads and cache loads to run by hand. The main looper is idled after each
 * step so broadcasts and posted updates reach the views before the asserts. The static helpers are
 * shared with Audio321506Test.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio321505Test {

    /**
     * Prefix for the app's action, extra and preference names, each built from the package name
     * plus a suffix.
     */
    static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Intents for services other than AudioService, in start order, so tests read the newest from
     * the end.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Every media source reports 5000 ms and prepares without delay, so a playing track's
        // total time reads "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both services are created here and passed to AudioServiceTest.bindable, the audio one
        // with its start action, and the tests then read state from these same instances.
        cacheService = AudioServiceTest.bindable(AudioCacheService.class, null, Robolectric.buildService(AudioCacheService.class).create().get());
        audioService = AudioServiceTest.bindable(AudioService.class, P + "audio.action.START",
                Robolectric.buildService(AudioService.class).create().get());
    }

    /**
     * Runs only the tasks already due on the main looper without moving the clock; tests that need
     * timers to fire use idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverStartedServices() {
        deliverStartedServices(audioService, otherServices);
    }

    /** Hands the services the app started to the running player, as the system would; keeps the others. */
    static void deliverStartedServices(AudioService audioService, List<Intent> otherServices) {
        Intent intent;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue and a later call sees only newer starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every delivery uses flags 0 and start id 1.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
        }
        // Idling after the loop lets broadcasts and posts made by the service reach the screen.
        idle();
    }

    /** The last service of the type that the app started and the system has not run. */
    static Intent lastStarted(List<Intent> started, Class<?> type) {
        // Searching from the end returns the newest match; no match at all fails the test with the
        // class name.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.getName().equals(started.get(i).getComponent().getClassName())) {
                return started.get(i);
            }
        }
        throw new AssertionError(type.getName() + " was not started");
    }

    /** Runs the last download the app started against the server, as the system would, then stops the server. */
    static void runDownload(List<Intent> started, HttpServer server) {
        Intent download = lastStarted(started, FileDownloader.class);
        try {
            // onHandleIntent runs directly on the test thread, so the download is finished when
            // this returns; the finally block stops the server even when the download throws.
            Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        } finally {
            server.stop(0);
        }
        // Idling afterwards delivers what the download posted or broadcast to the screen.
        idle();
    }

    /** A playlist with the screen's id: a bundled track and a remote one. */
    static Playlist remote(String id, String uri) {
        // The four arrays line up by index as file, title, description and type, so row 0 is the
        // bundled "Tone 1" and row 1 the remote track titled "Remote".
        return new Playlist.PlaylistExpander(id, "Remote").expand(new String[] { "tone1.wav", uri },
                new String[] { "Tone 1", "Remote" }, new String[] { "", "" }, new String[] { "asset", "remote" }).build();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    static MenuItem contextItem(View row, String title) {
        // The row's context-menu listener fills a fresh menu, and items are matched by their exact
        // title; null means the screen did not offer that item.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Whether the user let the app change system settings. */
    static void setCanWrite(boolean allowed) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Sets the write-settings app op for this app's uid and package, with MODE_ERRORED when
        // denied; tests flip it to make the settings request needed or not.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private Audio321505 open() {
        // setup runs create, start and resume, and the idle lets the work those steps posted
        // finish.
        Audio321505 activity = Robolectric.buildActivity(Audio321505.class).setup().get();
        idle();
        return activity;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Controls act by starting AudioService, so each click is followed by delivering those
        // intents.
        deliverStartedServices();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlBarFollows() {
        Audio321505 activity = open();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The bundled playlist has three tracks, and row 1 is "Tone 2".
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Tone 2", ((TextView) row(activity, 1).findViewById(R.id.title)).getText().toString());

        row(activity, 1).performClick();
        deliverStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
        // Moving the clock 2100 ms lets the progress updates run; 2100 ms formats as "0:02", and
        // the seek bar counts milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(activity, R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the current time blinks, so its visibility must change within 500 ms;
        // comparing with the earlier value avoids depending on the blink's phase.
        assertTrue(before != time.getVisibility());
    }

    @Test
    public void controlBarPlaysPausesStopsSkipsAndSeeks() {
        Audio321505 activity = open();
        // Play with no track chosen starts the first one.
        click(activity, R.id.play);
        assertEquals("Tone 1", audioService.getCurrentTitle());
        click(activity, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(audioService.isPlaying());
        click(activity, R.id.next);
        assertEquals("Tone 2", audioService.getCurrentTitle());
        click(activity, R.id.prev);
        assertEquals("Tone 1", audioService.getCurrentTitle());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser true makes this look like a drag by the user; progress is in milliseconds, so
        // 3000 seeks to 3000 and shows "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, audioService.getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));

        click(activity, R.id.stop);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleFromTheirButtonsAndMenusAndPersist() {
        // The controller is kept so this screen can be destroyed before a second one opens.
        ActivityController<Audio321505> controller = Robolectric.buildActivity(Audio321505.class).setup();
        idle();
        Audio321505 activity = controller.get();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // Three taps walk the repeat cycle ONE_TRACK, ALL_TRACKS, OFF, each with its toast.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audioService.getRepeatMode());
        }
        // The menu sets ALL_TRACKS directly, outside the button's cycle.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);

        activity = controller.pause().stop().destroy().get();
        activity = Robolectric.buildActivity(Audio321505.class).setup().get();
        idle();
        // The new screen must not reset the modes: ALL_TRACKS from the menu and SEQUENTIAL from
        // shuffle_mode_off are still on the player.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    }

    @Test
    public void optionsShareWhatIsPlayingStopAndGoToTheCurrentTrack() {
        Audio321505 activity = open();
        // This screen offers no refresh item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(activity, 2).performClick();
        deliverStartedServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " plus the playing track's title.
        assertEquals("Listening to Tone 3", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliverStartedServices();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsAndSurvivesRotation() throws Exception {
        ActivityController<Audio321505> controller = Robolectric.buildActivity(Audio321505.class).setup();
        idle();
        Audio321505 activity = controller.get();
        activity.onContextItemSelected(contextItem(row(activity, 0), "Track info"));
        // The lookup first shows a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // Turned while the lookup runs: the system shows the progress dialog again on the new
        // screen (Robolectric does not restore managed dialogs itself), which looks the track up
        // again, even while its playlist is still loading.
        app.getSharedPreferences(P + "Audio321505.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        activity = controller.recreate().get();
        // Dialog id 3 is the progress dialog; showing it on the new screen starts the lookup,
        // whose result replaces it with the info AlertDialog.
        activity.showDialog(3);
        // The lookup ends asynchronously, so the test waits for the AlertDialog rather than idling
        // once.
        GalleryTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ringtone 1", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        activity = controller.recreate().get();
        // Dialog id 2 is the track info dialog itself; after another rotation it is rebuilt as a
        // new, showing dialog with the same title.
        activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && again.isShowing());
        assertEquals("Tone 1", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void settingASoundAsksForSettingsAndStorageThenStartsTheService() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Audio321505 activity = open();
        // With write access denied, confirming opens the system's manage-write-settings screen for
        // a result.
        setCanWrite(false);
        activity.onContextItemSelected(contextItem(row(activity, 1), "Set as alarm sound"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWrite(true);
        // Back from settings with access granted, the screen asks for the storage permission with
        // request code 3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Takes the next activity-for-result entry off the queue, so the final null check only
        // concerns the declined request.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting code 3 lets the screen start SetRingtoneService with the alarm type, the folder
        // and the chosen item.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        deliverStartedServices();
        Intent ringtone = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(android.media.RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(AudioServiceTest.FOLDER, ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Tone 2", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // declining the settings screen drops the request
        setCanWrite(false);
        activity.onContextItemSelected(contextItem(row(activity, 1), "Set as notification sound"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // No settings screen was requested after the negative button.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void longPressSharesATrackAndOffersTheCacheForARemoteOne() {
        // The remote playlist is set before the screen opens, so its rows show it.
        audioService.setPlaylist(remote(AudioServiceTest.FOLDER, "http://localhost/remote.mp3"));
        Audio321505 activity = open();
        // The bundled track in row 0 has no Download item.
        assertNull(contextItem(row(activity, 0), "Download"));

        activity.onContextItemSelected(contextItem(row(activity, 1), "Share"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        // A remote track's share text also carries its uri.
        assertEquals("Listening to Remote http://localhost/remote.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onContextItemSelected(contextItem(row(activity, 1), "Download"));
        deliverStartedServices();
        assertEquals(FileDownloader.class.getName(), otherServices.get(otherServices.size() - 1).getComponent().getClassName());
        // Download queues the uri in the cache service, and "Stop download" appears only once its
        // state is DOWNLOADING.
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getStatus("http://localhost/remote.mp3"));
        assertNull(contextItem(row(activity, 1), "Stop download"));
        cacheService.setStatus("http://localhost/remote.mp3", CacheItem.CacheState.DOWNLOADING);
        assertNotNull(contextItem(row(activity, 1), "Stop download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFileOnceDownloaded() throws Exception {
        // Port 0 takes a free port, and the handler answers with TONE and its exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AudioCacheServiceTest.TONE.length);
            exchange.getResponseBody().write(AudioCacheServiceTest.TONE);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        List<DataSource> played = new ArrayList<>();
        // This provider records every source the player opens, so the test can see which file
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        audioService.setPlaylist(remote(AudioServiceTest.FOLDER, uri));
        Audio321505 activity = open();
        activity.onContextItemSelected(contextItem(row(activity, 1), "Download and play"));
        deliverStartedServices();
        // Nothing plays before the download has run.
        assertTrue(played.isEmpty());
        runDownload(otherServices, server);
        // Intents started when the download ended are delivered before the player is checked.
        deliverStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Remote", audioService.getCurrentTitle());
        // The first source played is the cached file's path, not the remote uri.
        assertEquals(DataSource.toDataSource(cacheService.getPath(uri)), played.get(0));
    }

    @Test
    public void onceItsCacheIsLoadedTheRefreshClearsTheDownloadedFlagOfAFileThatIsGone() throws Exception {
        String uri = "http://localhost/remote.mp3";
        AudioCacheMap saved = new AudioCacheMap();
        // The saved cache names a file that is never created but marks it as downloaded.
        saved.setPath(uri, new File(app.getFilesDir(), "gone.mp3").getPath());
        saved.setDownloaded(uri, true);
        // The file is written before the screen opens, so the AudioCacheLoader that the screen
        // starts reads it.
        try (OutputStream out = app.openFileOutput("Audio321505_cache.dat", 0)) {
            out.write(saved.toJson().getBytes());
        }
        audioService.setPlaylist(remote(AudioServiceTest.FOLDER, uri));
        open();
        deliverStartedServices();
        Intent load = lastStarted(otherServices, AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // Loading is asynchronous, so the test waits until the uri is known and its downloaded
        // flag is cleared, while its path stays.
        GalleryTest.waitFor(() -> cacheService.contains(uri) && !cacheService.getItem(uri).downloaded);
        assertEquals(saved.getPath(uri), cacheService.getPath(uri));
    }

    @Test
    public void broadcastsForAnotherPlaylistLeaveTheScreenAlone() {
        Audio321505 activity = open();
        row(activity, 0).performClick();
        deliverStartedServices();
        // The player switches to a playlist with another id, whose now-playing broadcast this
        // screen must ignore.
        audioService.setPlaylist(new Playlist.PlaylistExpander("other", "Other").expand(new String[] { "a.wav" },
                new String[] { "Other" }, new String[] { "" }, new String[] { "asset" }).build());
        app.sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", "Other"));
        idle();
        assertEquals("Tone 1", text(activity, R.id.track_title));
        assertFalse("Other".equals(text(activity, R.id.track_title)));
    }
}

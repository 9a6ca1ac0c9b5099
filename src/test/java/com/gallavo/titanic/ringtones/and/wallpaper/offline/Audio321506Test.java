/*
 * Robolectric tests for the Audio321506 screen, run against the same real AudioService and
 * AudioCacheService setup and the shared helpers of Audio321505Test. They cover playback through
 * this screen's own playlist manager and track info for bundled files and for a live stream served
 * from a local HTTP server. They also cover failure messages in the status line, cache refreshes,
 * and saving and loading the playlist through Audio321506_PlaylistManager.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio321506Test {

    /**
     * Playlist id passed to remote so that the screen takes the playlist as its own.
     */
    private static final String ID = "Audio321506/playlist_801473_671848_321506";

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        cacheService = AudioServiceTest.bindable(AudioCacheService.class, null, Robolectric.buildService(AudioCacheService.class).create().get());
        audioService = AudioServiceTest.bindable(AudioService.class, Audio321505Test.P + "audio.action.START",
                Robolectric.buildService(AudioService.class).create().get());
    }

    private Audio321506 open() {
        Audio321506 activity = Robolectric.buildActivity(Audio321506.class).setup().get();
        Audio321505Test.idle();
        return activity;
    }

    private static View row(Audio321506 activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void deliverStartedServices() {
        Audio321505Test.deliverStartedServices(audioService, otherServices);
    }

    @Test
    public void itsOwnTracksPlayThroughItsManagerCallsAndTheTimeBlinksOnlyWhilePaused() {
        Audio321506 activity = open();
        // Row 1 of this screen's bundled playlist is "Tone 5".
        assertEquals("Tone 5", ((TextView) row(activity, 1).findViewById(R.id.title)).getText().toString());
        row(activity, 1).performClick();
        deliverStartedServices();
        assertEquals("Tone 5", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // While playing, the time is still visible after 1.5 s.
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.pause).performClick();
        deliverStartedServices();
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pausing starts the blink, so the visibility changes within 500 ms.
        assertTrue(before != time.getVisibility());

        activity.findViewById(R.id.stop).performClick();
        deliverStartedServices();
        assertTrue(audioService.isStopped());
        // Stopping ends the blink and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoGoesThroughItsOwnCallbacksForFilesAndLiveStreams() throws Exception {
        ActivityController<Audio321506> controller = Robolectric.buildActivity(Audio321506.class).setup();
        Audio321505Test.idle();
        Audio321506 activity = controller.get();
        // Row 2, "Tone 6", is the one looked up.
        activity.onContextItemSelected(Audio321505Test.contextItem(row(activity, 2), "Track info"));
        // turned while its playlist is still loading: the shown progress dialog looks the track up again
        app.getSharedPreferences(Audio321505Test.P + "Audio321506.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        activity = controller.recreate().get();
        // Id 3, the progress dialog, restarts the lookup on the new screen.
        activity.showDialog(3);
        GalleryTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 6", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();
        // Clearing the manager's preferences drops the forced LOADING status before the next
        // screen opens.
        app.getSharedPreferences(Audio321505Test.P + "Audio321506.PlaylistManager", 0).edit().clear().commit();

        // StreamMetadataLoader asks the stream's scheme and authority for /7.html, so this server
        // answers that path for the stream at /live.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,9,50,2,64,Now</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Playlist live = new Playlist.PlaylistExpander("Audio321506/playlist_801473_671848_321506", "Live").expand(
                    new String[] { url }, new String[] { "Radio" }, new String[] { "" }, new String[] { "live" }).build();
            audioService.setPlaylist(live);
            activity = open();
            activity.onContextItemSelected(Audio321505Test.contextItem(row(activity, 0), "Track info"));
            // A final copy for the lambda; the wait also needs showingTrackInfo, which is true
            // once the info is shown.
            Audio321506 screen = activity;
            GalleryTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && screen.showingTrackInfo);
        } finally {
            // The server stops once the dialog is up, even if the wait fails.
            server.stop(0);
        }
        info = ShadowDialog.getLatestDialog();
        // The title joins the track title and the page's current text with a blank line, and the
        // status text reports the stream online.
        assertEquals("Radio\n\nNow", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
    }

    @Test
    public void aFailedDownloadOrDeleteShowsItsMessageInTheStatusLine() throws Exception {
        // A server with no handlers answers 404 to every path, so the download fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
        audioService.setPlaylist(Audio321505Test.remote(ID, uri));
        Audio321506 activity = open();
        activity.onContextItemSelected(Audio321505Test.contextItem(row(activity, 1), "Download"));
        deliverStartedServices();
        Audio321505Test.runDownload(otherServices, server);
        TextView status = (TextView) activity.findViewById(R.id.track_title);
        // The failure message takes the track title's place in the status line.
        assertEquals("Download failed: HTTP 404", status.getText().toString());

        // a cached "file" that can't go: a folder with something in it
        File folder = new File(app.getFilesDir(), "kept");
        // mkdirs makes the folder and a child in it, and File.delete fails on a folder that is not
        // empty.
        assertTrue(new File(folder, "inside").mkdirs());
        cacheService.setPath(uri, folder.getPath());
        cacheService.setDownloaded(uri, true);
        activity.onContextItemSelected(Audio321505Test.contextItem(row(activity, 1), "Delete from cache"));
        // The delete reports asynchronously, so the test waits for the message with the folder's
        // path.
        GalleryTest.waitFor(() -> status.getText().toString().equals("Unable to delete " + folder.getPath()));
    }

    @Test
    public void withItsCacheAlreadyLoadedTheStatusTaskClearsTheDownloadedFlagOfAFileThatIsGone() throws Exception {
        // Switching the cache starts an AudioCacheLoader, which is run here so the cache is loaded
        // before the screen opens, unlike in the Audio321505 case.
        cacheService.switchCache("Audio321506_cache.dat");
        deliverStartedServices();
        Intent load = Audio321505Test.lastStarted(otherServices, AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        Audio321505Test.idle();
        String uri = "http://localhost/remote.mp3";
        cacheService.setPath(uri, new File(app.getFilesDir(), "gone.mp3").getPath());
        // The entry is added after loading, with a missing file marked as downloaded.
        cacheService.setDownloaded(uri, true);
        audioService.setPlaylist(Audio321505Test.remote(ID, uri));
        open();
        // Opening the screen must clear that flag.
        GalleryTest.waitFor(() -> !cacheService.getItem(uri).downloaded);
    }

    @Test
    public void itsPlaylistManagerSavesAndLoadsThroughTheSharedLoader() {
        // Action and extra prefixes for the playlist manager's intents.
        String m = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321506.PlaylistManager.";
        String x = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.";
        Audio321506 activity = open();
        Audio321506_PlaylistManager manager = Robolectric.buildService(Audio321506_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio321506/playlist_801473_671848_321506";
        // Builds the playlist from this screen's four resource arrays, saves it, clears the
        // current one and loads it back from the same file.
        Audio321506_PlaylistManager.setCurrentPlaylist(builder.withResources(app, R.array.Audio321506_track_files,
                R.array.Audio321506_track_titles, R.array.Audio321506_track_descriptions, R.array.Audio321506_track_types).build());
        manager.onHandleIntent(new Intent(m + "action.SAVE").putExtra(x + "FILENAME", "Audio321506_playlist.json"));
        Audio321506_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(m + "action.LOAD").putExtra(x + "FILENAME", "Audio321506_playlist.json"));
        // After the load, the status is FRESH, the three tracks are back, and neither loading nor
        // saving is reported.
        assertEquals(PlaylistStatus.FRESH, Audio321506_PlaylistManager.readStatus(activity));
        assertEquals(3, Audio321506_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(!Audio321506_PlaylistManager.isLoadingOrExpanding(activity) && !Audio321506_PlaylistManager.isSavingOrExpanding(activity));
    }
}

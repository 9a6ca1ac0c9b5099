/*
 * Tests AudioService playback using Robolectric's ShadowMediaPlayer, whose media info provider
 * logs every data source the player prepares and gives each a 1000 ms duration. This lets tests
 * check whether an asset offset, a URL or a cached file path was chosen. Commands go through
 * onStartCommand with a track index extra, and the main looper is idled afterwards so prepare and
 * completion callbacks and the broadcasts run. A real AudioCacheService instance is made reachable
 * through bindService, so the player can look up cached files. The record and bindable helpers are
 * static and are shared with the cache tests.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";
    /**
     * The asset folder of the bundled tracks, also given to the playlist as its path.
     */
    static final String FOLDER = "Audio321505/playlist_801473_671848_321505";

    private Application app;
    private AudioCacheService cacheService;
    private AudioService service;
    private final List<DataSource> played = new ArrayList<>();
    private List<Intent> broadcasts;

    /**
     * Builds the playlist from the bundled resource arrays; the tests expect three tracks titled
     * Tone 1 to Tone 3.
     */
    static Playlist bundledPlaylist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = FOLDER;
        return builder.withResources(context, R.array.Audio321505_track_files, R.array.Audio321505_track_titles,
                R.array.Audio321505_track_descriptions, R.array.Audio321505_track_types).build();
    }

    /** Records the app's broadcasts of the actions, each the prefix and a name. */
    static List<Intent> record(String prefix, String... names) {
        // The list grows only when the main looper delivers a broadcast, so callers must idle
        // before reading it.
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Adding the default category lets the filter also match broadcasts that carry it; intents
        // without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** Lets a bindService with the action to the service reach the given instance, as the system would. */
    static <T extends android.app.Service> T bindable(Class<T> type, String action, T service) {
        Context context = RuntimeEnvironment.getApplication();
        // Maps an intent with this action and component to the binder from onBind(null), so the
        // service's bindService reaches this very instance.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, context, type), new ComponentName(context, type), service.onBind(null));
        return service;
    }

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Asset file descriptors become the string "asset@" plus their start offset, so an asset
        // data source can be compared with the one built by asset().
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Duration 1000 ms and zero preparation delay; tests idle past 1000 ms to make a track
            // complete.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        broadcasts = record(P + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // Bound before AudioService is created, so it is reachable when playback looks up cached
        // tracks.
        cacheService = bindable(AudioCacheService.class, null, Robolectric.buildService(AudioCacheService.class).create().get());
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void send(String action, int index) {
        // Index -1 is sent when no particular track is meant; every command uses start id 1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the STATE extra of each STATE_CHANGED broadcast, in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private static DataSource asset(String name) throws IOException {
        // Builds the data source the player should see for a bundled asset, keyed by its start
        // offset through the transform set in setUp.
        return DataSource.toDataSource(null, RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + name).getStartOffset(), 0);
    }

    @Test
    public void aBundledTrackPlaysFromTheAssetsAndEveryChangeIsBroadcast() throws Exception {
        Playlist playlist = bundledPlaylist(app);
        service.setPlaylist(playlist);
        // Index 1 is the second track, so the player must open tone2.wav.
        send(service.getPlayAction(), 1);

        assertEquals(asset("tone2.wav"), played.get(0));
        assertTrue(service.isPlaying());
        assertEquals("Tone 2", service.getCurrentTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // TRACK_CHANGED comes first, then the now-playing text, with states Preparing then
        // Playing.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertEquals(P + "broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Tone 2", broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseResumeSeekStopPreviousAndNextControlThePlayer() throws Exception {
        service.setPlaylist(bundledPlaylist(app));
        send(service.getPlayAction(), 0);
        // A pause with index -1 acts on the current track.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // The seek broadcast is sent from the looper, so idling is needed before its SEEK_POSITION
        // can be read.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getPosition());
        assertEquals(600, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        // From track 0, next gives Tone 2; two previous steps go to Tone 1 and then wrap to the
        // last track, Tone 3.
        send(service.getNextAction(), -1);
        assertEquals("Tone 2", service.getCurrentTitle());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("Tone 3", service.getCurrentTitle());
        assertEquals(asset("tone3.wav"), played.get(played.size() - 1));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop there is no track and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playOnThePausedTrackResumesItWhereItPaused() {
        service.setPlaylist(bundledPlaylist(app));
        send(service.getPlayAction(), 1);
        service.seekTo(400);
        send(service.getPauseAction(), -1);
        // Play with the paused track's own index resumes at 400 ms without preparing again, so
        // only one source is logged.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
        assertEquals(1, played.size());
    }

    @Test
    public void atATracksEndTheNextOneFollowsTheRepeatMode() {
        Playlist playlist = bundledPlaylist(app);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starts on the last track; each 1100 ms idle runs past the 1000 ms duration so completion
        // fires.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Tone 3", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        // ALL_TRACKS after the last track wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Tone 1", service.getCurrentTitle());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, 3300 ms plays Tone 1, 2 and 3 to their ends and stops on the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals("Tone 3", service.getCurrentTitle());
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteTracksPlayFromTheirUrlOrTheirCachedFileAndFailuresAreReported() throws Exception {
        // Three remote entries; the third has type live.
        Playlist playlist = new Playlist.PlaylistExpander("remote", "Remote").expand(
                new String[] { "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/live" },
                new String[] { "A", "B", "Live" }, new String[] { "", "", "" }, new String[] { "remote", "remote", "live" }).build();
        // A one-byte file marked downloaded for b.mp3 makes the player pick the local path over
        // the URL.
        File cached = new File(app.getFilesDir(), "b.mp3");
        Files.write(cached.toPath(), new byte[] { 1 });
        cacheService.setPath("http://localhost/b.mp3", cached.getPath());
        cacheService.setDownloaded("http://localhost/b.mp3", true);
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource("http://localhost/a.mp3"), played.get(0));
        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(cached.getPath()), played.get(1));
        send(service.getPlayAction(), 2);
        // The live entry is played as a stream.
        assertTrue(service.isStreaming());

        // Makes preparing a.mp3 throw, so the service must stop and broadcast the message joined
        // to "Unable to play".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/a.mp3"), new IOException("gone"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play gone", broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}

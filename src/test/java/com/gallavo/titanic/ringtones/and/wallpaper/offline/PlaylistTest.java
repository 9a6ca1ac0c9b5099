/*
 * Tests Audio321505_PlaylistManager by calling onHandleIntent directly and reading the broadcasts
 * that AudioServiceTest.record captures. It also tests Playlist on its own: saving and loading
 * with an age limit, load errors and cancelling, expanding track arrays and remote lists, repeat
 * and shuffle stepping, and the three ways two playlists compare. Actions and broadcasts use the M
 * prefix and extras use the X prefix; the two differ, and each request must use the exact one. The
 * current playlist is a static slot on the manager, so tests set or clear it before acting.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String M = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Audio321505.PlaylistManager.";
    private static final String X = "com.gallavo.titanic.ringtones.and.wallpaper.offline.PlaylistManager.extra.";

    private Application app;
    private Audio321505_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        broadcasts = AudioServiceTest.record(M + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        manager = Robolectric.buildService(Audio321505_PlaylistManager.class).create().get();
    }

    /**
     * Sends one request for the shared file name with the given age limit, idles the main looper
     * so the resulting broadcast is delivered, and returns the latest broadcast. It throws if
     * nothing was broadcast, since the index would then be -1.
     */
    private Intent handle(String action, long maxAge) {
        manager.onHandleIntent(new Intent(M + "action." + action).putExtra(X + "FILENAME", "Audio321505_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge));
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void savedPlaylistLoadsBackFreshThenStaleByAge() throws Exception {
        Playlist playlist = AudioServiceTest.bundledPlaylist(app);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat mode and current index are moved away from their starting values, so the load is
        // checked to restore them and not just the tracks.
        playlist.setCurrentIndex(2);
        Audio321505_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(M + "broadcast.PLAYLIST_SAVED", handle("SAVE", 0).getAction());
        // Clearing the slot means the playlist read back below can only come from the load.
        Audio321505_PlaylistManager.setCurrentPlaylist(null);

        // A limit of 86400000 ms, one day, makes the just-written file fresh.
        assertEquals(M + "broadcast.PLAYLIST_LOADED", handle("LOAD", 86400000L).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio321505_PlaylistManager.loadStatus(app));
        Playlist loaded = Audio321505_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(playlist), titles(loaded));
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(AudioServiceTest.FOLDER, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());

        // Sleeping 5 ms makes the file older than the 1 ms limit used next, so the load is refused
        // as STALE; without the pause, both could fall in the same millisecond.
        Thread.sleep(5);
        Intent stale = handle("LOAD", 1);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
    }

    @Test
    public void loadReportsAMissingOrUnreadableFileAndACancel() throws Exception {
        // No file exists yet, so the status names the missing file even with a 0 ms limit.
        assertEquals("NOT_FOUND", handle("LOAD", 0).getStringExtra(X + "STATUS"));
        try (FileOutputStream out = app.openFileOutput("Audio321505_playlist.json", Context.MODE_PRIVATE)) {
            // A lone opening brace cannot be parsed, which turns the next load into ERROR_LOADING.
            out.write("{".getBytes());
        }
        assertEquals("ERROR_LOADING", handle("LOAD", 0).getStringExtra(X + "STATUS"));
        // CANCEL goes through onStartCommand, not onHandleIntent. The next LOAD is then expected
        // to fail with an ERROR broadcast carrying CANCELLED_LOADING.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        Intent cancelled = handle("LOAD", 0);
        assertEquals(M + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.path = AudioServiceTest.FOLDER;
        // The seed has only a folder path; the PLAYLIST_ID expected below is that same path.
        Audio321505_PlaylistManager.setCurrentPlaylist(seed.build());
        manager.onHandleIntent(new Intent(M + "action.EXPAND").putExtra(X + "FILENAME", "Audio321505_playlist.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio321505_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio321505_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio321505_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio321505_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts arrive in this order: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED,
        // because SAVE_AFTER_EXPANDING is true.
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(AudioServiceTest.FOLDER, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(3, Audio321505_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(Playlist.isExpandable(app, R.array.Audio321505_track_types, R.array.Audio321505_track_files));
    }

    @Test
    public void feedAndPlaylistEntriesExpandIntoTheirTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two stream lines sit under one #EXTINF title: the first takes "Station" and the
            // second gets an empty title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Station\nhttp://localhost/one.mp3\nhttp://localhost/two.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><item><title>Episode</title><enclosure url=\"http://localhost/ep.mp3\" type=\"audio/mpeg\"/>"
                    + "</item></channel></rss>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Traced: the asset row stays "Tone", the playlist row becomes "Station" and "", and
            // the feed row becomes its item title "Episode". That gives four tracks, with the
            // enclosure URL at index 3.
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] { "tone1.wav", base + "/list.m3u", base + "/feed.xml" }, new String[] { "Tone", "", "" },
                    new String[] { "", "", "" }, new String[] { "asset", "feed", "feed" }).build();
            assertEquals(java.util.Arrays.asList("Tone", "Station", "", "Episode"), titles(playlist));
            assertEquals("http://localhost/ep.mp3", playlist.getUri(3));
            assertTrue(playlist.getItem(3).isCacheable());

            // The server has no /none context, so the request gets a 404; an expansion that yields
            // no tracks is expected to build null.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] { base + "/none" },
                    new String[] { "" }, new String[] { "" }, new String[] { "feed" }).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist playlist = AudioServiceTest.bundledPlaylist(app);
        // Index 2 is the last of the three bundled tracks.
        playlist.setCurrentIndex(2);
        // Traced with the starting repeat mode: a track ending on the last index returns false and
        // stays at 2, a manual advance wraps to 0, and previous from 0 wraps back to 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays index 2 when it ends; ALL_TRACKS then wraps the ended last track to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceBeforeTheEnd() {
        Playlist playlist = AudioServiceTest.bundledPlaylist(app);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // shuffle reorders the tracks, so the result no longer matches a fresh unshuffled copy
        // track for track.
        playlist.shuffle();
        assertFalse(AudioServiceTest.bundledPlaylist(app).hasSameTracks(playlist));
        Set<Integer> played = new HashSet<>();
        // The loop stops at the first repeated index or when advance refuses. Exactly three
        // distinct indexes means each track played once, and one more advance at the end must
        // return false.
        while (played.add(playlist.getCurrentIndex()) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void samePlaylistMeansTheSameIdAndSameAsTheSameInstance() {
        // Two loads of the bundled playlist share an id but are distinct objects: isSamePlaylist
        // compares ids, isSameAs compares identity and hasSameTracks compares the tracks.
        Playlist playlist = AudioServiceTest.bundledPlaylist(app);
        Playlist copy = AudioServiceTest.bundledPlaylist(app);
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSameAs(copy));
        assertTrue(playlist.isSameAs(playlist));
        assertTrue(playlist.hasSameTracks(copy));
        assertFalse(playlist.isSamePlaylist(null));
        // An expander with id "other" gives a different id, so it is not the same playlist.
        assertFalse(playlist.isSamePlaylist(new Playlist.PlaylistExpander("other", "Other").expand(
                new String[0], new String[0], new String[0], new String[0]).build()));
    }
}

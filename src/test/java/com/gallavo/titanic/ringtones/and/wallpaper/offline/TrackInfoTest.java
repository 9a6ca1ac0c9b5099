/*
 * Checks how track details are read: tags of a bundled asset through LocalMetadataLoader with
 * faked retriever data, a live stream's status page through StreamMetadataLoader against a local
 * HTTP server, ShoutcastMetadata.parse on partial text, and SetRingtoneService copying a track and
 * registering it in LegacyMediaStore. Both loaders report into the shared results list, whose
 * entries are TrackInfo, ShoutcastMetadata or an error string. Each test therefore waits until the
 * list reaches the expected size before casting entries by position.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.";

    /**
     * Holds callback output in arrival order; it belongs to the test instance, so each test starts
     * with it empty.
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.PlaylistCallback streamCallback = new MetadataTask.PlaylistCallback() {
        @Override
        public void onResult(ShoutcastMetadata result) {
            results.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            // Errors are stored as the URI, a space and the code, so a test can compare one
            // string.
            results.add(uri + " " + code);
        }
    };

    @Test
    public void aBundledTracksTagsAreReadFromItsFileAndMissingTagsReadEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric keys fake retriever data by data source. This transform makes any
        // descriptor's key "asset@" plus its start offset, so the key built below for tone1.wav is
        // the same one produced when the loader opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String path = AudioServiceTest.FOLDER + "/tone1.wav";
        // The descriptor is null because the transform ignores it; only the asset's start offset
        // identifies the file.
        DataSource source = DataSource.toDataSource(null, context.getAssets().openFd(path).getStartOffset(), 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        new LocalMetadataLoader(results::add).execute(context.getAssets().openFd(path));
        GalleryTest.waitFor(() -> !results.isEmpty());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist 1", info.artist);
        // No album was registered, so the missing tag reads as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2001", info.year);

        // tone2.wav has a different offset and so no registered data; its tags read empty.
        new LocalMetadataLoader(results::add).execute(context.getAssets().openFd(AudioServiceTest.FOLDER + "/tone2.wav"));
        GalleryTest.waitFor(() -> results.size() == 2);
        assertEquals("", ((TrackInfo) results.get(1)).artist);
    }

    private HttpServer statusServer(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while the loader is given a /stream URI on the same host, so the
        // tests expect the loader to ask for /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aLiveStreamsStatusIsReadFromItsStatusPage() throws Exception {
        // The comma-separated fields map in order to current listeners 12, online 1, peak 45, max
        // 100, unique 10 and bitrate 128. Everything after the sixth comma, "Song, Part 2", is the
        // title, with its comma kept.
        HttpServer server = statusServer("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,100,10,128,Song, Part 2</body></html>");
        try {
            new StreamMetadataLoader(streamCallback).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            GalleryTest.waitFor(() -> !results.isEmpty());
        } finally {
            // Stopping in finally frees the port even if the wait fails; the assertions below read
            // the result already recorded.
            server.stop(0);
        }
        ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(45, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(10, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, Part 2", metadata.getTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageIsReportedAndMissingFieldsReadZero() throws Exception {
        HttpServer server = statusServer("<html><body>Welcome</body></html>");
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            new StreamMetadataLoader(streamCallback).execute(uri);
            GalleryTest.waitFor(() -> results.size() == 2);
        } finally {
            server.stop(0);
        }
        // One request gives two callbacks: first onError with NOT_A_STATUS_PAGE, then onResult
        // with the shared empty instance, which assertSame checks by identity.
        assertEquals(uri + " " + MetadataTask.NOT_A_STATUS_PAGE, results.get(0));
        assertSame(ShoutcastMetadata.empty(), results.get(1));

        // With only two fields, 5 and 0 fill current listeners and online; every later number
        // reads 0 and the title reads empty.
        ShoutcastMetadata partial = ShoutcastMetadata.parse("<html><body>5,0</body></html>");
        assertEquals(5, partial.currentListeners);
        assertEquals(0, partial.online);
        assertEquals(0, partial.bitrate);
        assertEquals("", partial.getTitle());
    }

    @Test
    public void setRingtoneServiceCopiesAddsAndSetsTheTrackOrSaysWhyNot() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        LegacyMediaStore mediaStore = LegacyMediaStore.register();
        List<Intent> broadcasts = AudioServiceTest.record(P, "RINGTONE_SET", "ERROR");
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // tone2.wav is an asset inside the folder passed next as AUDIO_FOLDER.
        AudioItem item = new AudioItem("tone2.wav", "Tone 2", "", AudioSource.ASSET);

        service.onHandleIntent(new Intent().putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", AudioServiceTest.FOLDER)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is expected in the public notifications folder under the track's file name and
        // must not be empty. Its absolute path must be the DATA value of the first inserted row.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone2.wav");
        assertTrue(copy.length() > 0);
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // TYPE_NOTIFICATION marks the row as a notification and not as a ringtone.
        assertEquals(Boolean.TRUE, mediaStore.inserted.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, mediaStore.inserted.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(P + "RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals("Tone 2 is now your notification sound", ShadowToast.getTextOfLatestToast());

        // none.wav does not exist in the folder. An ERROR broadcast and a toast naming the alarm
        // sound are expected, and the row count staying at 1 shows nothing was inserted for this
        // request.
        service.onHandleIntent(new Intent().putExtra(P + "AUDIO_ITEM", new AudioItem("none.wav", "None", "", AudioSource.ASSET))
                .putExtra(P + "AUDIO_FOLDER", AudioServiceTest.FOLDER).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "ERROR", broadcasts.get(1).getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the alarm sound: "));
        assertEquals(1, mediaStore.inserted.size());
    }
}

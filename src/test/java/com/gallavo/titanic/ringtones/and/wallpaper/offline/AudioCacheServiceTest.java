/*
 * Tests the audio cache service against a local HTTP server that serves three paths: a full tone,
 * a tone that stalls after 10000 bytes until a latch is released, and an HTML page under an .mp3
 * name. The service only asks the system to start worker services such as FileDownloader,
 * AudioCacheLoader and AudioCacheSaver. runStartedService takes the queued intent, builds that
 * worker and calls its onHandleIntent on the test thread. Status callbacks collect in statuses and
 * cache broadcasts in broadcasts, and both arrive only after the main looper is idled. tearDown
 * counts the latch down before stopping the server, so a stalled slow handler can finish its write
 * instead of waiting out its five-second timeout.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's action and extra names, so assertions can build full names
     * such as the ALREADY_IN_CACHE action.
     */
    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    /**
     * Only the length of this body is ever checked; the downloaded file must end up exactly 40000
     * bytes.
     */
    static final byte[] TONE = new byte[40000];

    private HttpServer server;
    /**
     * Holds back the second part of /slow.mp3 until counted down; a count of 1 means a single
     * countDown frees the handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled by the listener attached in startService, in the order the service reports states.
     */
    private final List<CacheItem.CacheState> statuses = new ArrayList<>();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; url() reads the real port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared before any byte is sent, so the client expects 40000
            // bytes even from the slow handler.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        // Writes and flushes the first 10000 bytes so the client sees data and reports
        // DOWNLOADING, then waits for the latch; an IOException after a cancelled client closes
        // the connection is swallowed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, 10000);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(TONE, 10000, TONE.length - 10000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        // Answers with an HTML content type on an .mp3 path; the service must treat this as a
        // failure and put the content type in its error message.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        app = (Application) RuntimeEnvironment.getApplication();
        // Registered before the service exists, so the first broadcast of each test is at index 0.
        broadcasts = AudioServiceTest.record(P + "AudioCache.broadcast.", "ALREADY_IN_CACHE", "DELETED", "ERROR", "DOWNLOADED");
        startService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * The service is only created, not started; the listener is attached before any download, so
     * QUEUED is the first status recorded.
     */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setListener((fileName, status) -> statuses.add(status));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the tasks posted to the main looper, which delivers the recorded broadcasts and
     * listener callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the app asked the system to start last, as the system would. */
    private Object runStartedService(Class<?> type) throws Exception {
        // Takes the pending start request and removes it from the queue, which is why a second
        // call can assert that nothing else was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The raw Class cast is needed because buildService cannot take a wildcard type.
        Object started = Robolectric.buildService((Class) type, intent).create().get();
        // Reflection lets one helper drive any worker type; getDeclaredMethod finds only a method
        // the class itself declares, not an inherited one.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        idle();
        return started;
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedAndAfterwardsReportsItIsCached() throws Exception {
        String uri = url("/tone.mp3");
        // The true third argument must come back as the AUTOPLAY extra on the DOWNLOADED
        // broadcast.
        assertTrue(service.download(uri, false, true));
        runStartedService(FileDownloader.class);
        assertEquals(CacheItem.CacheState.QUEUED, statuses.get(0));
        assertEquals(CacheItem.CacheState.DOWNLOADING, statuses.get(1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, statuses.get(statuses.size() - 1));
        assertEquals(100, service.getItem(uri).progress);
        assertTrue(service.isCached(uri));
        assertEquals(TONE.length, new File(service.getPath(uri)).length());
        assertTrue(broadcasts.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Asking again for a cached uri still returns true, but starts no downloader and only
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(service.download(uri, false, false));
        idle();
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(1).getAction());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerOrAFailureIsAnErrorWithItsMessage() throws Exception {
        service.download(url("/page.mp3"), false, false);
        runStartedService(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url("/page.mp3")));
        // The error text travels in the FILE extra, not in ERROR_MESSAGE.
        assertEquals("Download failed: text/html; charset=utf-8", broadcasts.get(0).getStringExtra(P + "extra.FILE"));

        // No context is registered for this path, so HttpServer answers 404.
        service.download(url("/missing.mp3"), false, false);
        runStartedService(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url("/missing.mp3")));
        assertEquals("Download failed: HTTP 404", broadcasts.get(1).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void aRunningDownloadCanBeCancelledAndOneThatIsNotRunningIsLeftAlone() throws Exception {
        String uri = url("/slow.mp3");
        service.download(uri, false, false);
        // Cancelling while the download is only queued leaves its state as QUEUED and sends no
        // cancel request.
        service.cancelDownload(uri);
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));

        Intent download = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks on the stalled response, so it runs on its own thread while the
        // test thread cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Polls for at most 500 tries of 10 ms, about five seconds, idling each time so posted
        // status changes reach the service.
        for (int i = 0; i < 500 && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel intent goes to the same downloader instance that is running, with start id 2,
        // as a second start command would.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked read return, so the worker can see the cancel and
        // finish within the join timeout.
        release.countDown();
        worker.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        // A cancelled download must leave no partial file at its path.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCouldNot() throws Exception {
        String uri = url("/tone.mp3");
        service.download(uri, false, false);
        runStartedService(FileDownloader.class);
        String path = service.getPath(uri);
        assertTrue(service.deleteCache(uri));
        // The delete finishes asynchronously, so the test polls until the item is no longer marked
        // downloaded.
        GalleryTest.waitFor(() -> !service.getItem(uri).downloaded);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(1).getAction());

        // A directory that holds a subdirectory gives the delete something it is expected to fail
        // on.
        File folder = new File(app.getFilesDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setPath("held", folder.getPath());
        service.setDownloaded("held", true);
        assertTrue(service.deleteCache("held"));
        // Broadcasts so far are DOWNLOADED, DELETED and now the third, the ERROR that carries the
        // path.
        GalleryTest.waitFor(() -> broadcasts.size() == 3);
        assertEquals("Unable to delete " + folder.getPath(), broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // the service goes away while a delete runs: the file still goes, and it is reported
        service.download(uri, false, false);
        runStartedService(FileDownloader.class);
        assertTrue(service.deleteCache(uri));
        // The service is destroyed straight after the delete is requested; a second DOWNLOADED and
        // DELETED bring the count to 5.
        controller.destroy();
        GalleryTest.waitFor(() -> broadcasts.size() == 5);
        assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(4).getAction());
    }

    @Test
    public void theIndexIsSavedToItsFileAndLoadedByANewService() throws Exception {
        // Switching to a cache file starts an AudioCacheLoader, which must run before downloads
        // are recorded in that index.
        service.switchCache("Audio321505_cache.dat");
        runStartedService(AudioCacheLoader.class);
        String uri = url("/tone.mp3");
        service.download(uri, false, false);
        runStartedService(FileDownloader.class);
        // Destroying the service starts an AudioCacheSaver, which writes the index that mentions
        // the downloaded uri.
        controller.destroy();
        runStartedService(AudioCacheSaver.class);
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "Audio321505_cache.dat").toPath())).contains("tone.mp3"));

        // A new service knows nothing of earlier downloads until switchCache and its loader have
        // read the saved index back.
        startService();
        assertFalse(service.isCached(uri));
        service.switchCache("Audio321505_cache.dat");
        runStartedService(AudioCacheLoader.class);
        assertTrue(service.isCached(uri));
        assertEquals(TONE.length, new File(service.getPath(uri)).length());
    }

    @Test
    public void withCachingSwitchedOffADownloadDoesNothing() {
        // With caching disabled, download returns false, starts no downloader and does not add the
        // uri.
        CachePreferences.setEnabled(false);
        assertFalse(service.download(url("/tone.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(url("/tone.mp3")));
    }
}

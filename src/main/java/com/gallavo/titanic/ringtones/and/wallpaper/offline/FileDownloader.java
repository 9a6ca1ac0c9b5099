/*
 * Runs as an IntentService: each start intent is queued and handled on one worker thread, so
 * downloads run one after another. A download streams the HTTP body into a .tmp file beside
 * TO_PATH and renames it only when complete, broadcasting each stage within this app's package.
 * Cancel intents skip the queue: onStartCommand stores their URI in a volatile field that the
 * worker checks between reads. One extras Intent per download carries FROM_URI and TO_PATH into
 * every broadcast and gathers PROGRESS, AUTOPLAY or ERROR_MESSAGE as it goes.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads extra FROM_URI to extra TO_PATH, one download at a time, and broadcasts DOWNLOADING
 * (with extra PROGRESS, in percent), then DOWNLOADED, CANCELLED or ERROR (with extra
 * ERROR_MESSAGE). An answer of a type in extra UNACCEPTABLE_MIME_TYPES is an error. Action CANCEL
 * stops the running download of extra FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Written on the main thread by a cancel and read by the worker between reads, hence volatile.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that is running, not wait behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel is never queued to onHandleIntent; it acts only on a download already
            // running, because each download clears the field when it starts.
            return START_NOT_STICKY;
        }
        // Every other intent joins the IntentService queue and is handled in turn on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String result, Intent extras) {
        // The action is the prefix plus FileDownloader.broadcast. and the result, e.g.
        // ...broadcast.DOWNLOADED; setPackage keeps it inside this app, and a receiver's filter
        // must include CATEGORY_DEFAULT to match.
        sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Reused for every broadcast of this download, so values accumulate: a DOWNLOADED
        // broadcast still carries the last PROGRESS.
        Intent extras = new Intent()
                .putExtra(PREFIX + "extra.FROM_URI", fromUri)
                .putExtra(PREFIX + "extra.TO_PATH", toFile.getPath());
        // Drops a cancel left from an earlier download so it cannot stop this one.
        cancelledUri = null;
        // An existing target counts as done unless OVERWRITE is set; no request is made and
        // AUTOPLAY is passed through.
        if (toFile.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", extras.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
            return;
        }
        // Bytes go to the .tmp file first, so the target path receives only a finished download.
        File tempFile = new File(toFile.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an error whose message is "HTTP" followed by the
            // code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, e.g. "text/html;
            // charset=utf-8" is checked as "text/html", and case must match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // -1 when the server sends no length; progress then stays 0 until DOWNLOADED.
            long length = connection.getContentLength();
            broadcast("DOWNLOADING", extras.putExtra(PREFIX + "extra.PROGRESS", 0));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int reported = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel lands within one 8 KB buffer, or once a
                    // blocked read returns.
                    if (fromUri.equals(cancelledUri)) {
                        // Closed before the delete so the partial file is no longer held open; the
                        // later automatic close of a closed stream does nothing.
                        out.close();
                        tempFile.delete();
                        broadcast("CANCELLED", extras);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: 5,000 of 20,000 bytes gives 25; done * 100 is computed as a long,
                    // so large files do not overflow.
                    int progress = length > 0 ? (int) (done * 100 / length) : 0;
                    // Reports only steps of at least ten points past the last report, so at most
                    // about ten updates follow the initial 0.
                    if (progress >= reported + 10) {
                        reported = progress;
                        broadcast("DOWNLOADING", extras.putExtra(PREFIX + "extra.PROGRESS", progress));
                    }
                }
            }
            // A failed rename is an error whose message is the target path.
            if (!tempFile.renameTo(toFile)) {
                throw new IOException(toFile.getPath());
            }
            broadcast("DOWNLOADED", extras.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
        } catch (IOException e) {
            // Removes whatever part was written; the target itself is not touched on failure.
            tempFile.delete();
            // The message is the download_failed string filled with the exception's message, such
            // as "HTTP 404" or the rejected content type.
            broadcast("ERROR", extras.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_failed, e.getMessage())));
        } finally {
            // The early return on cancel also passes through here, so the connection is closed on
            // every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

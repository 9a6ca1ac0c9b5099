/*
 * Fetches the status page of a live stream's server in the background and hands the parsed
 * metadata to a MetadataTask.PlaylistCallback on the main thread. doInBackground stores the
 * requested uri and an error code in fields, and onPostExecute reads them afterwards. The callback
 * therefore always gets onResult, preceded by onError with that code when nothing could be read.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page.
 */
public class StreamMetadataLoader extends TrackInfoLoader<String, ShoutcastMetadata> {

    private final MetadataTask.PlaylistCallback callback;
    private String uri;
    private int errorCode;

    public StreamMetadataLoader(MetadataTask.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Shoutcast servers answer a browser with the page and a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = MetadataTask.NO_STATUS_PAGE;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ShoutcastMetadata metadata = ShoutcastMetadata.parse(Playlist.readText(in));
                    // A 200 page that the parser rejects yields null with NOT_A_STATUS_PAGE, and 0
                    // marks success.
                    errorCode = metadata == null ? MetadataTask.NOT_A_STATUS_PAGE : 0;
                    return metadata;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = MetadataTask.UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, errorCode);
            // The callback still gets a result, an empty one, so it needs no null check.
            metadata = ShoutcastMetadata.empty();
        }
        callback.onResult(metadata);
    }
}

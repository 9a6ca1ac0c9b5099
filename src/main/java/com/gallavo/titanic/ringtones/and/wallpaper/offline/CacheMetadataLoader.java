/*
 * Reads artist, album and year of a remote track in the background through MediaMetadataRetriever,
 * and hands the result, or null on any failure, to the callback.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class CacheMetadataLoader extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public CacheMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; a source that cannot be reached or parsed throws a
            // RuntimeException, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return LocalMetadataLoader.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            LocalMetadataLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

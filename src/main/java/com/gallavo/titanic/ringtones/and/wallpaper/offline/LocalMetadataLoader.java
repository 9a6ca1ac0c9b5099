/*
 * Reads artist, album and year of an asset track in the background through MediaMetadataRetriever
 * and hands the result, or null on any failure, to the callback. readTags and release are
 * package-level so CacheMetadataLoader reads remote tracks the same way.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class LocalMetadataLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public LocalMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the descriptor after reading, so the caller hands it over and
        // must not reuse it.
        try (AssetFileDescriptor fd = files[0]) {
            // Offset and length pick the track out of the app package's asset data, which a file
            // path could not address.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The artist, album and year tags; a missing one reads as empty. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the file lacks; "" keeps every field non-null.
        return value != null ? value : "";
    }

    /**
     * release is declared to throw IOException, so this wrapper lets both loaders call it in a
     * finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

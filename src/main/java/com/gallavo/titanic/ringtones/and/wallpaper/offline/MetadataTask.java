/*
 * Contract of a live stream status lookup: three negative error codes and the callback that
 * receives either a ShoutcastMetadata result or the stream URL with one of those codes.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The lookup of a live stream's status.
 */
public interface MetadataTask {

    /** Error code: the URL's page is not a status page. */
    int NOT_A_STATUS_PAGE = -1;
    /** Error code: the status page could not be fetched. */
    int UNREACHABLE = -2;
    /** Error code: the server has no status page. */
    int NO_STATUS_PAGE = -3;

    /**
     * Told on the main thread of the stream's status, or of an error (with the stream's URL and
     * one of the codes above) followed by the empty status.
     */
    interface PlaylistCallback {
        void onResult(ShoutcastMetadata result);

        void onError(String uri, int code);
    }
}

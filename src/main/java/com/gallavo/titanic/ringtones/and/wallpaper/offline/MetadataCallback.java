/*
 * Callback a track-info lookup reports to for one AudioItem; it writes straight into Audio321505's
 * package-level fields. It first drops the progress dialog and clears trackInfoTask and
 * pendingTrackItem, then stages the dialog's texts and finally opens DIALOG_TRACK_INFO.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Track info callback for one item. It closes the progress dialog, fills the outer track-info
 * fields, then shows the track info dialog.
 */
final class MetadataCallback implements TrackInfoCallback {
    final            Audio321505 outer;
    final            AudioItem   item;

    MetadataCallback( final Audio321505 outer, final AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        // removeDialog discards the managed dialog, so it is built anew the next time it is shown.
        this.outer.removeDialog( Audio321505.DIALOG_TRACK_INFO_PROGRESS );
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        // Title and description come from the item, not the tags, so they are set even when the
        // lookup failed.
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // item are never shown.
        if( trackInfo != null ) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every call, whatever the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before the track info dialog is shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( Audio321505.DIALOG_TRACK_INFO );
    }
}

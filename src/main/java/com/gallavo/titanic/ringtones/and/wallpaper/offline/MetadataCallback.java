package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Track info callback for one item. It closes dialog 3, fills the outer track-info fields, then
 * shows dialog 2.
 */
final class MetadataCallback implements TrackInfoCallback {
    final            Audio321505 outer;
    final            AudioItem   val$item;

    MetadataCallback( final Audio321505 this$0, final AudioItem val$item ) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        this.outer.removeDialog( 3 );
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.val$item.title;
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
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( 2 );
    }
}

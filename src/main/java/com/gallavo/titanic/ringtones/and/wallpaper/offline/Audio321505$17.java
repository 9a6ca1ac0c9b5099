package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Track info callback for one item. It closes dialog 3, fills the outer track-info fields, then
 * shows dialog 2.
 */
final class Audio321505$17 implements TrackInfoCallback {
    final            Audio321505 outer;
    final            AudioItem   val$item;

    Audio321505$17( final Audio321505 this$0, final AudioItem val$item ) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        this.outer.removeDialog( 3 );
        Audio321505.access$5100( this.outer );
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
        Audio321505.access$4900( this.outer );
        // Set before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        Audio321505.access$5300( this.outer );
        this.outer.showDialog( 2 );
    }
}

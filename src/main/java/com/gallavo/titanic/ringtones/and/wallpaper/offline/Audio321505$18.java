package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Fallback when no track info is fetched. It shows dialog 2 with the item's title and description
 * only, and the other fields empty.
 */
final class Audio321505$18 implements Runnable {
    final            Audio321505 outer;
    final            AudioItem   val$item;

    Audio321505$18( final Audio321505 this$0, final AudioItem val$item ) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog( 3 );
        Audio321505.access$5100( this.outer );
        Audio321505.access$5300( this.outer );
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio321505.access$4900( this.outer );
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( 2 );
    }
}

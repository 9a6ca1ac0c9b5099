package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Fallback when no track info is fetched. It shows dialog 2 with the item's title and description
 * only, and the other fields empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final            Audio321505 outer;
    final            AudioItem   val$item;

    TrackInfoErrorRunnable( final Audio321505 this$0, final AudioItem val$item ) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog( 3 );
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( 2 );
    }
}

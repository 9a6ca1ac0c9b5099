/*
 * Shows the track info dialog on the Audio321505 screen when no lookup result came. It fills the
 * screen's track-info fields from the item alone and clears the lookup state first.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Fallback when no track info is fetched. It shows the track info dialog with the item's title and
 * description only, and the other fields empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final            Audio321505 outer;
    final            AudioItem   item;

    TrackInfoErrorRunnable( final Audio321505 outer, final AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        this.outer.removeDialog( Audio321505.DIALOG_TRACK_INFO_PROGRESS );
        // The task and pending item are cleared so no lookup counts as running, and every field is
        // set before showDialog is called.
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( Audio321505.DIALOG_TRACK_INFO );
    }
}

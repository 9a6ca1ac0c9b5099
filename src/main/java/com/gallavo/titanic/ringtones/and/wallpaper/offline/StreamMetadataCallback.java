/*
 * Sends MetadataTask outcomes for one item back to an Audio321505 instance. A result goes to
 * showTrackInfo together with the bound item, and some errors are stored in that instance's
 * lastBadHtml field.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Playlist callback bound to one item. A result is handed to the outer activity together with that
 * item.
 */
final class StreamMetadataCallback implements MetadataTask.PlaylistCallback {
    final            Audio321505 outer;
    final            AudioItem   item;

    StreamMetadataCallback( final Audio321505 outer, final AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult( final ShoutcastMetadata playlistResult ) {
        // The result is passed on unchanged, paired with the item given at construction.
        this.outer.showTrackInfo( this.item, playlistResult );
    }

    @Override
    public final void onError( final String s, final int n ) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is ignored.
        switch( n ) {
            case -3:
            case -1: {
                // Replaces any earlier value, and no record of the item is kept with it.
                this.outer.lastBadHtml = s;
                break;
            }
            default:
                break;
        }
    }
}

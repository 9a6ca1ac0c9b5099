/*
 * Receives the track info looked up for one AudioItem on the Audio321506 screen. It removes the
 * progress dialog, clears the screen's request references, fills the dialog's fields from the
 * result or with blanks, and then shows the track info dialog. The title and description always
 * come from the item, not from the result.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506_MetadataCallback implements TrackInfoCallback {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506_MetadataCallback(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before any state changes, so it does not stay on screen while the
        // fields are rewritten.
        audio.removeDialog(Audio321506.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoLoader = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so no values from the
        // previous track remain.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never has stream metadata, so the Shoutcast field is always blanked.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set only after every metadata field is assigned.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio321506.DIALOG_TRACK_INFO);
    }
}

/*
 * Handles a failed track info lookup on the Audio321506 screen. It fills the dialog fields from
 * the item's title and description, blanks every metadata field, and then shows the track info
 * dialog.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506_TrackInfoErrorRunnable implements Runnable {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506_TrackInfoErrorRunnable(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the no-info path. Metadata is blanked before the flag is set.
        audio.removeDialog(Audio321506.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoLoader = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio321506.DIALOG_TRACK_INFO);
    }
}

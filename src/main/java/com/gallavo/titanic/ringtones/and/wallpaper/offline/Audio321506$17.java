package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506$17 implements TrackInfoCallback {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506$17(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any state changes, so it does not stay on screen while the
        // fields are rewritten.
        audio.removeDialog(3);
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set only after every metadata field is assigned.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

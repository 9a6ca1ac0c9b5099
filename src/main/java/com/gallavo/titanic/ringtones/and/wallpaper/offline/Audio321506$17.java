package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506$17 implements TrackInfoListener {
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
        audio.resetTrackPlaying();
        audio.title = item.title;
        // A null result clears artist, album and year to empty strings, so no values from the
        // previous track remain.
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.lyrics = "";
        audio.imageUrl = item.imageUrl;
        audio.syncCurrentFragment();
        // The flag is set only after every metadata field is assigned and the fragment is synced.
        audio.trackInfoLoaded = true;
        audio.completePlayback();
        audio.showDialog(2);
    }
}

package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506$18 implements Runnable {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506$18(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the no-info path. Metadata is blanked, and completePlayback runs before the
        // fields are filled or the flag is set.
        audio.removeDialog(3);
        audio.resetTrackPlaying();
        audio.completePlayback();
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.lyrics = "";
        audio.imageUrl = item.imageUrl;
        audio.syncCurrentFragment();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}

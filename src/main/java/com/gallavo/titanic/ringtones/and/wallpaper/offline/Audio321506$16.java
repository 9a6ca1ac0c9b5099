package com.gallavo.titanic.ringtones.and.wallpaper.offline;

final class Audio321506$16 implements PlaylistRequest.Listener {
    final Audio321506 audio;
    final AudioItem item;

    Audio321506$16(Audio321506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result) {
        audio.handlePlaylistResult(item, result);
    }

    @Override
    public final void onPlaylistError(String errorId, int httpCode) {
        switch (httpCode) {
            case -3:
            case -1:
                audio.errorMessage = errorId;
                break;
        }
    }
}

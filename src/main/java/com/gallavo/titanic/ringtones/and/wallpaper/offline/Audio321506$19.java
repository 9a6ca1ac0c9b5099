package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.widget.Toast;

final class Audio321506$19 implements Runnable {
    final Audio321506 audio;

    Audio321506$19(Audio321506 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

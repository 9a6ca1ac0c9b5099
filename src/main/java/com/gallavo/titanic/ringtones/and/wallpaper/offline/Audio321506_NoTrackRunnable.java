/*
 * Ends a track info request that found no track: removes the progress dialog on the Audio321506
 * screen and shows a long toast.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.widget.Toast;

final class Audio321506_NoTrackRunnable implements Runnable {
    final Audio321506 audio;

    Audio321506_NoTrackRunnable(Audio321506 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio321506.DIALOG_TRACK_INFO_PROGRESS);
        // The progress dialog is removed first so the toast is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable run with an Audio321505 screen, which is also the toast's context; unlike
 * MetadataCallback it leaves trackInfoTask and pendingTrackItem as they are.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast. Track-info fields are left untouched.
 */
final class NoTrackRunnable implements Runnable {
    final            Audio321505 outer;

    NoTrackRunnable( final Audio321505 outer ) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( Audio321505.DIALOG_TRACK_INFO_PROGRESS );
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}

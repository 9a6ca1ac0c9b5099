package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. Track-info fields are left untouched.
 */
final class NoTrackRunnable implements Runnable {
    final            Audio321505 outer;

    NoTrackRunnable( final Audio321505 this$0 ) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog( 3 );
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}

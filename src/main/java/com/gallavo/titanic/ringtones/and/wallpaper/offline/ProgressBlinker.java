/*
 * Repeats a task on the main looper's thread for as long as start() has been called more recently
 * than stop(). start and stop share the running flag and the single tick Runnable, and stop
 * cancels whichever tick is pending.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class ProgressBlinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts itself after the task returns, so each 500 ms gap starts when the
            // task ends and a slow task stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public ProgressBlinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The flag keeps a second start() from starting a second tick chain, which would run the
        // task twice per interval.
        if (!running) {
            running = true;
            // post rather than postDelayed, so the first run comes at once.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

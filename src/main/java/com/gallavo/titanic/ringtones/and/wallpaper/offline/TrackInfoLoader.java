package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.os.AsyncTask;

/**
 * A lookup of a track's information off the main thread; it reports on the main thread.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}

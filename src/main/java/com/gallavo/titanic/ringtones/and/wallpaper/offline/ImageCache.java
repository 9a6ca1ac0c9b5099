/*
 * Process-wide singleton holding decoded photos in an LruCache whose budget is an eighth of the
 * heap limit, counted in bitmap bytes. get returns a hit at once; on a miss it runs the given
 * ThumbnailTask on the shared thread pool with this cache as its argument, and put and getContext
 * are package-level for that side.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The process's cache of decoded photos, keyed by asset path. A photo that is not cached yet is
 * loaded off the main thread by the task handed in with the request.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final Context context;

    private final LruCache<String, BitmapDrawable> drawables;

    private ImageCache(Context context) {
        // Keeps the application context, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
        // Example: a 256 MB heap limit gives 33,554,432 bytes; the least recently used photos are
        // evicted once the byte counts pass it.
        drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * Synchronized so two first calls cannot build two caches; contexts passed after the first are
     * ignored.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /** The cached drawable, or null after starting the task that loads it. */
    public BitmapDrawable get(String key, ThumbnailTask task) {
        BitmapDrawable drawable = drawables.get(key);
        if (drawable == null) {
            // Each miss starts its task again, even while one for the same key is still running.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return drawable;
    }

    void put(String key, BitmapDrawable drawable) {
        drawables.put(key, drawable);
    }

    Context getContext() {
        return context;
    }
}

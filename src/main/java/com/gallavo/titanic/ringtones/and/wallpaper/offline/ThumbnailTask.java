/*
 * Loads a bundled asset image off the main thread, then, back on the main thread, stores it in the
 * given ImageCache and shows it only if the view still waits for it. The caller sets the view's
 * tag to the asset path and executes the task with the cache as its single parameter. A later
 * request for the same view replaces the tag, so a stale result only fills the cache.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a bundled photo off the main thread, puts it into the ImageCache and shows it in the
 * image view, unless the view was meanwhile given another photo (its tag holds the path it waits
 * for).
 */
public class ThumbnailTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {

    private final ImageView imageView;

    private final String assetPath;

    private ImageCache cache;

    public ThumbnailTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageCache... caches) {
        // The cache is kept for onPostExecute; it also supplies the context for the assets and
        // resources.
        cache = caches[0];
        try (InputStream in = cache.getContext().getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(cache.getContext().getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A missing or undecodable asset leaves the cache, the view and its tag untouched.
        if (drawable == null) {
            return;
        }
        cache.put(assetPath, drawable);
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so another task with this path will not
            // set it again.
            imageView.setTag(null);
        }
    }
}

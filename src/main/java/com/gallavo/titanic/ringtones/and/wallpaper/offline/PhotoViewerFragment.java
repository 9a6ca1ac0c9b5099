/*
 * Fragment for one photo page: newInstance stores the asset path, title, caption and caption flag
 * in the arguments, which survive recreation, and hands over an ImageCache, which does not.
 * onCreateView falls back to the shared ImageCache, fills the texts and asks the cache for the
 * photo, tagging the ImageView with its path while the ThumbnailTask runs. showCaptions works
 * before and after the view exists and fades the captions only on a real change.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo screen: the photo, with its title and caption over it. A long press on the
 * photo opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ASSET_PATH = "asset_path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String SHOW_CAPTIONS = "show_captions";

    private ImageCache imageCache;

    private View captions;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean showCaptions, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(SHOW_CAPTIONS, showCaptions);
        fragment.setArguments(args);
        // Held only in a field, so a fragment the system recreates has null here and onCreateView
        // takes the singleton instead.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        View view = inflater.inflate(R.layout.photo_page, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
        captions = view.findViewById(R.id.captions);
        captions.setVisibility(args.getBoolean(SHOW_CAPTIONS) ? View.VISIBLE : View.GONE);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        String assetPath = args.getString(ASSET_PATH);
        // The path tag stays on the view only while its photo comes from the ThumbnailTask; a
        // cache hit clears it below.
        photo.setTag(assetPath);
        BitmapDrawable drawable = imageCache.get(assetPath, new ThumbnailTask(photo, assetPath));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        // Registered with the hosting activity, so a long press opens the activity's context menu
        // rather than one of the fragment.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    public void showCaptions(boolean visible, boolean animate) {
        // The arguments keep the state, so it holds before the page's view exists and across
        // the page's recreation.
        boolean changed = visible != getArguments().getBoolean(SHOW_CAPTIONS);
        getArguments().putBoolean(SHOW_CAPTIONS, visible);
        if (captions == null) {
            return;
        }
        captions.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Example: hiding captions that are already hidden sets the same visibility with no fade,
        // while showing hidden ones fades alpha from 0 to 1 over the system's short animation time
        // in milliseconds.
        if (animate && changed) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captions.startAnimation(fade);
        }
    }
}

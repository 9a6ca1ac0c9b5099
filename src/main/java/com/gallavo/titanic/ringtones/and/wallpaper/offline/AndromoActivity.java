/*
 * Acts as the base screen. onCreate applies the detail theme, sets the layout, installs the
 * Toolbar, logs the page view and loads the interstitial, in that order. The start, resume and
 * pause callbacks are passed on to FallbackAdManager. The Up button goes to the first parent class
 * that ParentChecker can load, clears the screens above it and finishes the current one.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and Toolbar, logs the page view and takes Up to
 * the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * When true, onCreate applies getDetailOverridesResId() to the theme before the layout is set.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Decides both whether the Up arrow is shown and whether a home press goes to the parent.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Fully qualified class names, tried in order by ParentChecker.findParent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDetailActivity()) {
            // The style has to go onto the theme before setContentView inflates the views, or they
            // would be built with the theme that had no overrides.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        setContentView();
        if (isToolbarEnabled()) {
            // The Toolbar is optional; a layout without R.id.toolbar simply gets no support action
            // bar.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow is shown only when a parent can be reached and the action bar
                // exists.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        FlurryAnalytics.logPageView(getActivityTypeForAnalytics());
        // Runs on every screen creation, using the Navigator.interstitial that AndromoApplication
        // sets earlier in Application.onCreate.
        Navigator.loadInterstitial(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FallbackAdManager.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackAdManager.onResume(this);
    }

    @Override
    protected void onPause() {
        // Ad networks are paused before the superclass pauses the activity, the reverse of the
        // order used in onStart and onResume.
        FallbackAdManager.onPause(this);
        super.onPause();
    }

    /**
     * Subclasses override this to pick a different detail style. It is used only when
     * isDetailActivity() is true.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called with the toolbar's colour and swatch colour once known; -1 means none. */
    protected void onToolbarSwatchReady(int color, int swatchColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ignores the inflater and addItems and builds the superclass's default menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a home press on a screen whose parent can be reached is handled here; everything
        // else goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, ParentChecker.findParent(this));
            // CLEAR_TOP reuses an existing parent instance in the back stack and removes the
            // screens above it. finish() also removes this screen when the parent was not in the
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: the first class of its parent class names
     * that exists and is not the screen itself.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            return findParent(activity) != null;
        }

        /**
         * Skips names that fail to load and the screen's own class. For example, with [Missing,
         * Self, Main] it returns Main.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(className);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            // Null means no name led to a usable parent.
            return null;
        }
    }
}

/*
 * Home screen: lists the three screen titles from string resources and, on a tap, starts the
 * screen class at the same position by name, through Navigator so a loaded interstitial shows
 * first. The remaining overrides answer AndromoActivity's questions: the layout, not a detail
 * screen, toolbar on, the analytics title and type, and the parent class names from a string
 * array.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, the parent of every screen: lists the screens by their titles and opens the
 * chosen one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the order and length of SCREEN_TITLES; a tapped row's position indexes both
     * arrays.
     */
    private static final String[] SCREEN_CLASSES = { "Audio321505", "Audio321506", "Gallery153163" };

    private static final int[] SCREEN_TITLES = { R.string.Audio321505_activity_title,
            R.string.Audio321506_activity_title, R.string.Gallery153163_activity_title };

    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Resolved in array order, so row i shows the title of SCREEN_CLASSES[i].
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the package name plus the simple name, e.g. the third row opens Gallery153163 in
        // this package; a class the manifest lacks makes startActivity throw
        // ActivityNotFoundException.
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + SCREEN_CLASSES[position]);
        Navigator.navigate(this, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}

/*
 * Stands in for the MediaStore content provider in tests. register creates it under
 * MediaStore.AUTHORITY, so resolver calls made by the code under test reach it. insert records
 * every row in inserted for later assertions, while queries, updates and deletes do nothing.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore as an app that targets SDK 28 sees it: a row may be inserted with its file path
 * (Robolectric's own fake refuses that, as newer targets do). It keeps the inserted rows.
 */
public final class LegacyMediaStore extends ContentProvider {

    /**
     * Rows in insertion order; a row's position plus one is the id that insert handed back for it.
     */
    final List<ContentValues> inserted = new ArrayList<>();

    static LegacyMediaStore register() {
        return Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // Ids count from one: the first insert returns the given URI with /1 appended, and the
        // second returns it with /2.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

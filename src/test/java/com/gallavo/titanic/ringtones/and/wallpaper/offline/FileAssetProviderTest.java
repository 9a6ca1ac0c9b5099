/*
 * Tests the content provider that serves bundled asset files by content URI. Opening a descriptor
 * and querying the same URI must agree on size, and the query also gives the file name and a MIME
 * type from the extension. A missing asset raises FileNotFoundException on open, while a query
 * still returns a row without a size column.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * The path after the authority is the asset path inside the bundle.
     */
    private static final String BASE = "content://com.gallavo.titanic.ringtones.and.wallpaper.offline.provider.FileAssetProvider/";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority so the resolver routes BASE URIs to it.
        Robolectric.setupContentProvider(FileAssetProvider.class,
                "com.gallavo.titanic.ringtones.and.wallpaper.offline.provider.FileAssetProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void servesABundledPhotoWithItsNameSizeAndType() throws Exception {
        Uri uri = Uri.parse(BASE + "Gallery153163/gallery_801473_671848_153163/photo1.jpg");
        long length;
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            length = fd.getLength();
        }
        assertTrue(length > 0);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The SIZE column must equal the length of the opened descriptor.
            assertEquals(length, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }

    @Test
    public void aMissingFileIsReportedAndQueriedWithoutASize() {
        Uri uri = Uri.parse(BASE + "Gallery153163/none.jpg");
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The exception message names the full content URI.
            assertEquals("Unable to open " + uri, e.getMessage());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // For a missing asset the SIZE column is left out entirely, yet one row with a display
            // name is still returned.
            assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.isNull(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }
}

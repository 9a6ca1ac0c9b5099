/*
 * Serves files packed in the app's assets through a content provider, so other apps can read them
 * by URI. The URI path, minus its leading slash, names the asset. Both open methods return a
 * descriptor from the AssetManager cached in onCreate, and query reports the asset's name, size
 * and a fixed JPEG type. Insert, update and delete change nothing.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

  /**
   * Set once in onCreate; every open and query call reads assets through it.
   */
  private AssetManager assets;

  /**
   * Fills the URI into a formatted string resource for the exception text.
   */
  private static String unableToOpenMessage(Uri uri) {
    return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override public String getType(Uri uri) {
    // Same type for every URI, whatever the asset holds.
    return "image/jpeg";
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public boolean onCreate() {
    assets = getContext().getAssets();
    return true;
  }

  @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Drops the leading slash, so path "/sounds/a.mp3" opens asset "sounds/a.mp3".
    String fileName = uri.getPath().substring(1);
    if (fileName == null) {
      throw new FileNotFoundException(unableToOpenMessage(uri));
    }
    try {
      // openFd only works for assets stored uncompressed; otherwise its IOException surfaces as
      // FileNotFoundException.
      return assets.openFd(fileName);
    } catch (IOException e) {
      throw new FileNotFoundException(unableToOpenMessage(uri));
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
    return null;
  }

  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
      Bundle opts) throws FileNotFoundException {
    // Same lookup as openAssetFile; mimeTypeFilter and opts are ignored.
    String fileName = uri.getPath().substring(1);
    if (fileName == null) {
      throw new FileNotFoundException(unableToOpenMessage(uri));
    }
    try {
      return assets.openFd(fileName);
    } catch (IOException e) {
      throw new FileNotFoundException(unableToOpenMessage(uri));
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String fileName = uri.getPath().substring(1);
    // Stays 0 when the asset can't be opened, and the SIZE column is then left out.
    long size = 0;
    if (fileName != null) {
      try {
        AssetFileDescriptor fd = assets.openFd(fileName);
        if (fd != null) {
          size = fd.getLength();
          // The descriptor is only needed for its length, so it is closed at once.
          fd.close();
        }
      } catch (IOException e) {
        // do nothing
      }
    }
    String[] columnNames = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
    // Example: a missing asset yields DISPLAY_NAME, MIME_TYPE, DATA; a 2048-byte asset adds SIZE
    // 2048 as the second column.
    if (size == 0) {
      columnNames = new String[] {
          MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,MediaStore.MediaColumns.DATA
      };
    }
    MatrixCursor cursor = new MatrixCursor(columnNames);
    if (size == 0) {
      // DATA repeats the last path segment rather than a file system path.
      cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg",uri.getLastPathSegment() });
    } else {
      cursor.addRow(new Object[] { uri.getLastPathSegment(), size, "image/jpeg",uri.getLastPathSegment() });
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}

/*
 * Shows the bundled asset photos one per page in a swipeable pager, with menus to toggle captions,
 * share the current photo and set it as wallpaper. The file, title and caption for each page come
 * from resource string arrays indexed by page position. PhotoPagerAdapter builds a
 * PhotoViewerFragment for each page and keeps weak references to live pages, so a caption toggle
 * can reach pages that are already built. Setting a wallpaper starts in requestWritePermission and
 * goes to setAsWallpaper, either straight away or from onRequestPermissionsResult. setAsWallpaper
 * then streams the asset to WallpaperManager, or copies it to public Pictures, finds its
 * MediaStore URI and opens a "set as" chooser. captionsVisible is the shared caption state: it
 * survives instance-state saves, and a receiver registered in onCreate reports wallpaper changes
 * only while wallpaperPending is set.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class Gallery153163_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    int themeId = -1;
    /**
     * Both are created in onCreate, and the menu, page and permission callbacks assume they are
     * non-null.
     */
    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    /**
     * Set in requestWritePermission so that the rationale dialog's OK button can pass it to
     * requestPermissions.
     */
    private int permissionRequestCode;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * onRequestPermissionsResult calls setAsWallpaper only when the result carries this code.
     */
    private final static int
            REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS_FOR_SET_WALLPAPER = 2;
    /**
     * When true, onCreate jumps to the page named by the "index_position" intent extra.
     */
    private boolean useIndexPosition = true;
    /**
     * Evaluated once, when the activity object is created. It decides whether wallpaper menu
     * entries appear and whether setAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceUtils.isWallpaperDisabled();
    /**
     * Both flags stay true in the shown code. They decide whether the share and captions menu
     * entries appear.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Bundle key under which onSaveInstanceState stores captionsVisible; onCreate and
     * onRestoreInstanceState read it back with a default of true.
     */
    private static final String TABLET_CAPTION_STATE_KEY = "CaptionState";
    /**
     * One final instance, so the receiver that onDestroy unregisters is the same object that
     * onCreate registered.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before WallpaperManager.setStream and cleared when the call fails or once
     * the success toast shows. The chooser route never sets it, so a wallpaper set through another
     * app produces no toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * The starting value only matters until onCreate, which overwrites it from saved state or from
     * captionsEnabled before any page is built.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * onCreate fills this before it creates the adapter, so every fragment built in getItem gets
     * the shared cache.
     */
    private ImageCache imageCache = null;

    /**
     * Turns the system ACTION_WALLPAPER_CHANGED broadcast into a success toast for a direct
     * wallpaper set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any wallpaper change that arrives while the flag is set counts as success, even one
            // made by another app.
            if (wallpaperPending) {
                Toast.makeText(context,
                        com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                // Cleared so that later wallpaper changes do not repeat the toast.
                wallpaperPending = false;
            }
        }
    }

    /**
     * Each page is a PhotoViewerFragment built from the same position in three parallel resource
     * arrays. The FragmentStatePagerAdapter base saves and destroys off-screen pages, and the map
     * below follows which pages are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps page position to a weak reference to that page's fragment. destroyItem clears the
         * reference but leaves the entry, so a lookup can return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragments =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array, read again on each call. The title
            // and caption arrays must be at least this long, because getItem indexes all three
            // with the same position.
            return (getResources().getStringArray(
                    com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.Gallery153163_photo_files).length);
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null if resources or any of the arrays are unavailable.
            Fragment item = null;
            Resources res = getResources();
            if (res != null) {
                String[] filenames = res.getStringArray(
                        com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.Gallery153163_photo_files);
                String[] titles = res.getStringArray(
                        com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.Gallery153163_photo_titles);
                String[] captions = res.getStringArray(
                        com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.Gallery153163_photo_captions);
                if (filenames != null && titles != null && captions != null) {
                    // The asset path is the fixed gallery folder plus the file name, the same form
                    // getPhotoPath builds. A page takes the value captionsVisible has at the
                    // moment the page is created.
                    item = PhotoViewerFragment.newInstance(
                            "Gallery153163/gallery_801473_671848_153163/"
                                    + filenames[position],
                            titles[position],
                            captions[position], captionsVisible, imageCache);
                }
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position,
                                      Object object) {
            // Once the base class has removed the fragment, its weak reference is cleared so that
            // the caption loop skips this position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakFragmentRef = fragments.get(position);
            if (weakFragmentRef != null) {
                weakFragmentRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or calls
            // getItem to make a new one.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                // Assumes getItem produced a PhotoViewerFragment, which the shown getItem always
                // does when it returns non-null.
                PhotoViewerFragment frag = (PhotoViewerFragment) object;
                WeakReference<Fragment> weakFragmentRef = fragments.get
                        (position);
                if (weakFragmentRef != null) {
                    // Any older reference for this position is cleared before the new fragment
                    // replaces it in the map.
                    weakFragmentRef.clear();
                }
                fragments.put(position, new WeakReference(frag));
            }
            return object;
        }

    }

    /**
     * Positions outside 0 to getCount()-1 are ignored. For example, onPageScrolled on the last
     * page passes position+1, which equals getCount. instantiateItem is used as a lookup: it
     * returns the live fragment, or builds one through getItem, and records it in the weak map.
     */
    private void setCaptionsVisible(int position, boolean visible, boolean
            animate) {
        if ((position >= 0) && (position < photoAdapter.getCount())) {
            PhotoViewerFragment frag = (PhotoViewerFragment) photoAdapter
                    .instantiateItem(photoPager, position);
            if (frag != null) {
                frag.showCaptions(visible,
                        animate);
            }
        }
    }


    private final static String CONTENT_AUTHORITY = "com.gallavo.titanic.ringtones.and.wallpaper.offline.provider.FileAssetProvider";
    /**
     * MediaStore image table, and the path and id columns that setAsWallpaper uses to find or
     * insert the row for a copied photo.
     */
    private final static Uri MEDIA_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private final static String MEDIA_PATH_COLUMN = MediaStore.Images.Media.DATA;
    private final static String MEDIA_ID_COLUMN = MediaStore.Images.Media._ID;

    private static String uniquePhotoUri(String filePath, String fileName, String
            fileExt) {
        String fileNameExt = fileName + fileExt;
        File uniqueFile = new File(filePath, fileNameExt);
        int i = 0;
        while (uniqueFile.exists()) {
            i++;
            fileNameExt = fileName + i + fileExt;
            uniqueFile = new File(filePath, fileNameExt);
        }
        return "file://" + filePath + File.separator + fileNameExt;
    }

    /**
     * Copies the asset in 8 KB chunks through buffered streams. An IOException is logged and
     * rethrown. The finally block closes both streams, and an IOException thrown while closing
     * replaces any exception from the copy.
     */
    private static void copyStream(AssetFileDescriptor afd, File destFile)
            throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(afd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destFile));
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw (e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw (e);
            }
        }
    }

    /**
     * Copies the asset at the position into Pictures/Titanic Ringtones under a unique name, then
     * asks the media scanner to index it. It is null when the position has no file or the copy
     * throws.
     */
    private Uri copyPhotoToPictures(int currentPosition, boolean isWallpaper) {
        Uri destPhotoUri = null;
        // An empty string means the position has no file, and the method then returns null without
        // touching storage.
        String filePath = getPhotoPath(currentPosition);
        if (filePath != "") {
            // Parsing the asset path as a URI lets getLastPathSegment pull out the bare file name.
            Uri sourcePhotoUri = Uri.parse(filePath);
            if (sourcePhotoUri != null) {
                String fileNameExt = sourcePhotoUri.getLastPathSegment();
                // The extension keeps its dot. For "x.png", extSeperator is 1 and fileExt becomes
                // ".png".
                int extSeperator = fileNameExt.lastIndexOf(".");
                String fileExt = fileNameExt.substring(extSeperator);
                String fileName = fileNameExt;
                // A wallpaper copy keeps the extension but takes the base name "wallpaper". For
                // example, "x.png" is saved as "wallpaper.png", or "wallpaper1.png" if that name
                // is taken.
                if (isWallpaper) {
                    if ((fileNameExt != null) && (!"".equals(fileNameExt))) {
                        extSeperator = fileNameExt.lastIndexOf(".");
                        fileExt = fileNameExt.substring(extSeperator);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if ((fileNameExt == null) || ("".equals(fileNameExt))) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                File destDir = null;
                // From FROYO on, the public Pictures directory comes from the platform API. Older
                // builds join "Pictures" onto the external storage root by hand. Either way, the
                // copy lands in a "Titanic Ringtones" subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destDir = new File(Environment
                            .getExternalStoragePublicDirectory
                                    (Environment.DIRECTORY_PICTURES),
                            File.separator +
                                    "Titanic Ringtones");
                } else {
                    destDir =
                            new File(Environment.getExternalStorageDirectory
                                    () + File
                                    .separator + "Pictures" + File.separator + "Titanic Ringtones");
                }
                // Creates the folder and any missing parents, so the copy has a place to land.
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                String destPaths = destDir.getAbsolutePath();
                if (destPaths != null) {
                    destPaths = uniquePhotoUri(destPaths, fileName, fileExt);
                }
                File destPhotoFile = null;
                if (destPaths != null) {
                    destPhotoUri = Uri.parse(destPaths);
                    if (destPhotoUri != null) {
                        destPhotoFile = new File(destPhotoUri.getPath());
                    }
                }
                if (destPhotoFile != null) {
                    try {
                        // openFd opens the asset by its path inside the APK. It throws an
                        // IOException for a compressed asset, which the catch below turns into a
                        // null result.
                        AssetFileDescriptor srcPhotoFd =
                                getResources().getAssets()
                                .openFd(filePath);
                        copyStream(srcPhotoFd, destPhotoFile);
                        // Asks the media scanner to index the new file, so that setAsWallpaper's
                        // MediaStore query can find it.
                        Intent broadcastIntent = new Intent(Intent
                                .ACTION_MEDIA_SCANNER_SCAN_FILE, destPhotoUri);
                        sendBroadcast(broadcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Null tells the caller that the copy failed, even though the destination
                        // URI had already been worked out.
                        destPhotoUri = null;
                    }
                }
            }
        }
        return destPhotoUri;
    }

    /**
     * Both the options menu and the context menu come here to set the wallpaper. If write
     * permission is already granted, the current page is set at once. Otherwise the result arrives
     * later in onRequestPermissionsResult, which sets whatever page is current at that moment.
     */
    private void requestWritePermission() {
        // Stored in the field because the dialog listener below reads it when the user presses OK.
        permissionRequestCode = REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS_FOR_SET_WALLPAPER;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't
                // block
                // this thread waiting for the user's response! After the
                // user
                // sees the explanation, try again to request the
                // permission.
                String dialogMessage = getString(com.gallavo.titanic.ringtones.and.wallpaper
                        .offline.R
                        .string.file_save_permission_request);
                // OK starts the system permission request, and Cancel closes the dialog without
                // setting a wallpaper.
                DialogInterface.OnClickListener dialogOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Gallery153163_Content.this,
                                                        new String[]{WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(dialogMessage)
                        .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                        .create()
                        .show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS_FOR_SET_WALLPAPER);
            }
        } else {
            // Uses the page that is showing when permission turns out to be granted.
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    private Intent createShareChooser(int currentPosition) {
        Intent resultIntent = null;
        Intent shareIntent = null;
        if (shareEnabled) {
            if (shareEnabled)
            {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String filePath = getPhotoPath(currentPosition);
                if (filePath != "") {
                    Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY +
                            "/" + filePath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }
            else
            {
                shareIntent = null;
            }
            if (shareIntent != null) {
                // Wrapping the intent in a chooser, titled with the share_using string, lets the
                // user pick the target app each time.
                resultIntent = Intent.createChooser(shareIntent, getString
                        (com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                        .string
                        .share_using));
            }
        }
        return (resultIntent);
    }

    /**
     * Turns a page position into an asset path under the gallery folder. For a position below 0 or
     * at or beyond the array length, the result is "".
     */
    private String getPhotoPath (int currentPosition) {
        String[] filePaths = getResources().getStringArray(
                com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.Gallery153163_photo_files);
        String filePath = "";
        if ((currentPosition >= 0) && (currentPosition < filePaths.length) &&
                (filePaths[currentPosition] != "")) {
            filePath = "Gallery153163/gallery_801473_671848_153163/" +
                    filePaths[currentPosition];
        }
        return (filePath);
    }

    /**
     * Takes one of two routes. Below GINGERBREAD, when WallpaperUtils.prefersChooser() is false,
     * the asset is streamed straight into WallpaperManager. Otherwise the photo is copied to
     * Pictures, given a MediaStore URI and offered through an ACTION_ATTACH_DATA chooser. If
     * starting that chooser throws ActivityNotFoundException, the code either shows
     * WallpaperUtils' fallback or streams the asset directly.
     */
    private void setAsWallpaper(int currentPosition) {
        InputStream istream = null;
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperUtils.prefersChooser()) {
                istream = null;
                String filePath = getPhotoPath(currentPosition);
                if (filePath != "") {
                    try {
                        // Set before setStream, so that the ACTION_WALLPAPER_CHANGED broadcast
                        // this call triggers finds the flag set and shows the toast.
                        wallpaperPending = true;
                        istream = getResources().getAssets().open(filePath);
                        WallpaperManager wManager = WallpaperManager
                                .getInstance(this);
                        try {
                            wManager.setStream(istream);
                        } finally {
                            // Closes the asset stream whether setStream succeeds or throws.
                            istream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared on failure, so a later wallpaper change made elsewhere is not
                        // reported as success.
                        wallpaperPending = false;
                        Toast.makeText(this,
                                com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                                        .string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String filePath = getPhotoPath(currentPosition);
                    if (filePath != "") {
                        // wallpaperEnabled is true inside this branch, so the copy is saved under
                        // the "wallpaper" base name.
                        Uri destUri = copyPhotoToPictures(currentPosition,
                                wallpaperEnabled);
                        if (destUri == null) {
                            Toast.makeText(this, com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                                    .string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Uri wallpaperUri = null;
                        File photoFile = new File(destUri.getPath());
                        String imageFilePath = photoFile.getAbsolutePath();
                        // Looks up the MediaStore row whose data path equals the copied file. The
                        // scan requested in copyPhotoToPictures runs asynchronously, so the row
                        // may not exist yet, and the branch below then inserts one.
                        Cursor cursor =
                                getContentResolver().query(
                                        MEDIA_CONTENT_URI,
                                        new String[]{MEDIA_ID_COLUMN},
                                        MEDIA_PATH_COLUMN + "=? ",
                                        new String[]{imageFilePath},
                                        null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // Builds a content URI for the found image from the id in the first
                            // matching row.
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MEDIA_ID_COLUMN));
                            wallpaperUri = Uri.withAppendedPath
                                    (MEDIA_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            // Inserts a row holding only the file path, which gives the chooser a
                            // content URI even before the scan finishes.
                            ContentValues values = new ContentValues();
                            values.put(MEDIA_PATH_COLUMN, imageFilePath);
                            wallpaperUri =
                                    getContentResolver().insert
                                            (MEDIA_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // If the file was neither found in MediaStore nor inserted, the method
                        // ends without a message.
                        if (wallpaperUri != null) {
                            // ACTION_ATTACH_DATA with an image type offers the photo to apps that
                            // can use it, such as a wallpaper setter. The flags let the chosen app
                            // read and write the MediaStore URI.
                            Intent wIntent = new Intent
                                    (Intent.ACTION_ATTACH_DATA);
                            wIntent.setDataAndType(wallpaperUri, "image/*");
                            wIntent.putExtra("mimeType", "image/*");
                            wIntent.addFlags(Intent
                                    .FLAG_GRANT_READ_URI_PERMISSION | Intent
                                    .FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser =
                                    Intent.createChooser(wIntent, getString(
                                            com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                                                    .set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            chooser.addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // When WallpaperUtils says a fallback is needed, its own UI
                                // replaces the direct stream below.
                                if (WallpaperUtils.isFallbackNeeded()) {
                                    WallpaperUtils.showFallback(this);
                                } else {
                                    try {
                                        if (filePath != "") {
                                            try {
                                                // Same direct-stream steps as the first route: set
                                                // the pending flag, stream the asset, and clear the
                                                // flag with a failure toast on IOException.
                                                wallpaperPending =
                                                        true;
                                                istream = getResources()
                                                        .getAssets().open(
                                                                filePath);
                                                WallpaperManager wManager =
                                                        WallpaperManager.getInstance
                                                                (this);
                                                try {
                                                    wManager.setStream(istream);
                                                } finally {
                                                    istream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioe) {
                                                wallpaperPending =
                                                        false;
                                                Toast.makeText(this,
                                                        com
                                                        .gallavo.titanic.ringtones.and.wallpaper.offline.R
                                                                .string
                                                                .failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters here. captionsVisible and imageCache are set before the adapter exists, so
     * the first pages built read the right values. The wallpaper receiver registered here is
     * unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                .Gallery153163_activity_title);
        // Restores the caption state after a recreation, defaulting to shown when the key is
        // missing.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean
                    (TABLET_CAPTION_STATE_KEY, true);
        } else {
            captionsVisible = captionsEnabled;
        }
        imageCache = ImageCache.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent
                .ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(com.gallavo.titanic.ringtones.and
                .wallpaper.offline.R.id.pager);
        // Converts 16 dp to pixels for the gap between pages. At a display density of 2.0, the gap
        // is 32 px.
        photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        photoPager.setAdapter(photoAdapter);
        // Page events drive the caption syncing in onPageScrolled and onPageSelected.
        photoPager.setOnPageChangeListener(this);
        if (useIndexPosition) {
            Bundle intentExtras = getIntent().getExtras();
            int itemPosition = -1;
            if (intentExtras != null) {
                // An extra of -1, or no extra at all, leaves the pager on its first page.
                itemPosition = intentExtras.getInt("index_position", -1);
            }
            if (itemPosition != -1) {
                // Jumps without animation. ViewPager clamps a position past the last page to the
                // last page.
                photoPager.setCurrentItem(itemPosition,
                        false);
            }
        }
        // Hands AdLoader the container with id contentAdLayout from the current layout.
        AdLoader.load(this,
                (LinearLayout) findViewById(com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                        .id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource that onCreate uses for the toolbar title.
        return getString(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                .Gallery153163_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(
                com.gallavo.titanic.ringtones.and.wallpaper.offline.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.layout
                .photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart and returns any other id
     * unchanged. For example, DetailOverrides_UnpinnedNoImage becomes
     * DetailOverrides_PinnedNoImage.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == com.gallavo.titanic.ringtones.and.wallpaper
                .offline.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = com.gallavo.titanic.ringtones.and.wallpaper
                    .offline.R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == com.gallavo.titanic.ringtones.and.wallpaper
                .offline.R.style.DetailOverrides_UnpinnedNoImage) {
            resId = com.gallavo.titanic.ringtones.and.wallpaper
                    .offline.R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    /**
     * Every item is added with item id 0, so onContextItemSelected tells them apart by group: 1 is
     * wallpaper and 3 is share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                .photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0,
                    com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                            .photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0,
                    com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                            .photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentPosition = photoPager.getCurrentItem();
        // A current item of -1 hands the selection to the base class.
        if (currentPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        requestWritePermission();
                    }
                    handled = true;
                    break;
                // Group 2 is consumed with no action, and this class adds no item to group 2.
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the XML menu and removes the captions and wallpaper items when those features are
     * off. The share item is added in code with id R.id.share, which onOptionsItemSelected
     * handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                        .menu.photo_viewer_options_menu,
                menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.id
                        .captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.id
                        .set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, com.gallavo.titanic.ringtones.and.wallpaper.offline.R
                    .id.share, 0,
                    com.gallavo.titanic.ringtones.and.wallpaper.offline.R.string
                            .options_menu_share);
            if (shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share as a toolbar icon instead of placing it in the
                // overflow menu.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.gallavo.titanic.ringtones.and.wallpaper.offline.R.drawable.ic_share_black_24dp);
                }
            }
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.gallavo.titanic.ringtones.and.wallpaper.offline.R.id.captions:
                // The current page animates the change. Other live pages update without animation
                // through the weak map. Pages created later take captionsVisible from getItem.
                captionsVisible = !captionsVisible;
                int currentItem = photoPager.getCurrentItem();
                setCaptionsVisible(currentItem, captionsVisible,
                        true);
                // Pages never built have no map entry, and destroyed pages return null from get().
                // Both are skipped, and such pages take captionsVisible from getItem when they are
                // created.
                for (int i = 0; i < photoAdapter.getCount(); i++) {
                    PhotoViewerFragment frag = null;
                    WeakReference<Fragment> weakFragmentRef = photoAdapter
                            .fragments.get(i);
                    if (weakFragmentRef != null) {
                        frag = (PhotoViewerFragment) weakFragmentRef.get();
                    }
                    if ((i != currentItem) && (frag != null)) {
                        frag.showCaptions(captionsVisible,
                                false);
                    }
                }
                handled = true;
                break;
            case com.gallavo.titanic.ringtones.and.wallpaper.offline.R.id.set_as_wallpaper:
                requestWritePermission();
                handled = true;
                break;
            case com.gallavo.titanic.ringtones.and.wallpaper.offline.R.id.share:
                // Shares the page that is showing when the item is tapped.
                int currentPosition = photoPager.getCurrentItem();
                Intent shareIntent = createShareChooser(currentPosition);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                // Item ids not handled above go to the base class.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return (handled);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, the current page and the one sliding in both follow captionsVisible
        // without animation.
        setCaptionsVisible(position, captionsVisible,
                false);
        // For the last page, position+1 is out of range, and setCaptionsVisible ignores it.
        setCaptionsVisible(position + 1, captionsVisible,
                false);
    }

    @Override
    public final void onPageSelected(int position) {
        photoPager.e = null;
        // Applies the current caption state to the newly selected page without animation.
        setCaptionsVisible(position, captionsVisible,
                false);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the wallpaper request code is handled here. Other codes go to the base class.
        switch (requestCode) {
            case
                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS_FOR_SET_WALLPAPER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!  set wallpaper:
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            }
            default: {
                // Request codes other than the wallpaper one are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the caption state under TABLET_CAPTION_STATE_KEY for onCreate and
        // onRestoreInstanceState to read.
        if (outState != null) {
            outState.putBoolean(TABLET_CAPTION_STATE_KEY,
                    captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the caption state again before the base restore runs, with the same default of
        // true that onCreate uses.
        if(savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean(TABLET_CAPTION_STATE_KEY, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it does not outlive the activity.
        unregisterReceiver(wallpaperChangeReceiver);
    }
}

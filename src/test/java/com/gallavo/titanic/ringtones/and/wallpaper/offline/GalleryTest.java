/*
 * Tests the gallery grid and its photo pager: thumbnails, paging with titles and captions, the
 * caption toggle across pages and recreation, sharing through the asset provider, and the
 * set-as-wallpaper flow with its storage permission. Images load asynchronously, so waitFor polls
 * while idling the main looper. Started activities are read from Robolectric's queue, and a
 * chooser wraps the real intent in EXTRA_INTENT. LegacyMediaStore records the image inserts made
 * when a photo is copied to external storage.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final String FOLDER = "Gallery153163/gallery_801473_671848_153163/";

    /**
     * Tries at most 500 times with 10 ms sleeps, about five seconds, idling each time so results
     * posted from other threads are delivered, then fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Builds the menu a long press would show, by having the view fill a ContextMenuBuilder.
     */
    private static ContextMenu contextMenuOf(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static Gallery153163_Content openPager(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery153163_Content.class)
                .putExtra("index_position", position);
        return Robolectric.buildActivity(Gallery153163_Content.class, intent).setup().get();
    }

    private static View currentPage(Gallery153163_Content pager) {
        // Reads the fragment for the current item; this works only for pages the pager has already
        // created.
        return pager.photoAdapter.fragments.get(pager.photoPager.getCurrentItem()).get().getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsASquareThumbnailOfEveryPhotoAndOpensThePagerAtTheTappedOne() throws Exception {
        Gallery153163 grid = Robolectric.setupActivity(Gallery153163.class);
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        // Four photos in the grid; child 2 is the third thumbnail.
        assertEquals(4, recycler.getAdapter().getItemCount());
        ImageView thumbnail = (ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail);
        waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);

        recycler.getChildAt(2).performClick();
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(Gallery153163_Content.class.getName(), started.getComponent().getClassName());
        // The tapped position must reach the pager as its index_position.
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void pagerShowsEachPhotoWithItsTitleAndCaptionAndGoesUpToTheGridsParent() throws Exception {
        Gallery153163_Content pager = openPager(2);
        assertEquals(2, pager.photoPager.getCurrentItem());
        View page = currentPage(pager);
        assertEquals("Photo 3", text(page, R.id.title));
        assertEquals("Caption 3", text(page, R.id.caption));
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        waitFor(() -> photo.getDrawable() != null);

        pager.photoPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Photo 4", text(currentPage(pager), R.id.title));

        // Home from the pager goes to MainActivity.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captionsToggleOnEveryLivePageAndSurviveRotation() {
        ActivityController<Gallery153163_Content> controller = Robolectric.buildActivity(Gallery153163_Content.class,
                new Intent().putExtra("index_position", 1)).setup();
        Gallery153163_Content pager = controller.get();
        // With the pager at 1, pages 0 to 2 already exist and must all hide their captions at
        // once.
        assertTrue(shadowOf(pager).clickMenuItem(R.id.captions));
        for (int position : new int[] { 0, 1, 2 }) {
            View page = pager.photoAdapter.fragments.get(position).get().getView();
            assertEquals(View.GONE, page.findViewById(R.id.captions).getVisibility());
        }
        // After recreation, both the current page and page 3, which is created later, must keep
        // the captions hidden.
        pager = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.captions).getVisibility());
        pager.photoPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.captions).getVisibility());
    }

    @Test
    public void shareSendsTheCurrentPhotoThroughTheAssetProvider() {
        Gallery153163_Content pager = openPager(1);
        shadowOf(pager).clickMenuItem(R.id.share);
        // The share is wrapped in a chooser, so the send intent is read from EXTRA_INTENT.
        Intent send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Pager position 1 is photo2.jpg, served under the provider authority with the asset path.
        assertEquals(Uri.parse("content://com.gallavo.titanic.ringtones.and.wallpaper.offline.provider.FileAssetProvider/"
                + FOLDER + "photo2.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // the same action from a long press on the photo
        ContextMenu menu = contextMenuOf(currentPage(pager).findViewById(R.id.photo));
        // The photo's long-press menu has two items, and the second is share.
        assertEquals(2, menu.size());
        pager.onContextItemSelected(menu.getItem(1));
        send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void longPressOnAThumbnailOffersWallpaperAndShareForThatPhoto() {
        Gallery153163 grid = Robolectric.setupActivity(Gallery153163.class);
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        ContextMenu menu = contextMenuOf(recycler.getChildAt(3));
        assertEquals(2, menu.size());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle().toString());
        MenuItem share = menu.getItem(1);
        // The share item's id is 3.
        assertEquals(3, share.getItemId());
        grid.onContextItemSelected(share);
        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(FOLDER + "photo4.jpg"));
    }

    @Test
    public void setAsWallpaperAsksForStorageThenCopiesUnderANewNameAndOffersTheChooser() {
        // Catches the media store inserts made when the photo is copied out.
        LegacyMediaStore mediaStore = LegacyMediaStore.register();
        // where the platform asks for a rationale, the request follows the dialog's OK
        Gallery153163 asked = Robolectric.setupActivity(Gallery153163.class);
        // When a rationale is due, no request is made until the dialog's OK is pressed.
        shadowOf(asked.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        asked.onContextItemSelected(contextMenuOf(((RecyclerView) asked.findViewById(R.id.recycler)).getChildAt(0)).getItem(0));
        assertNull(shadowOf(asked).getNextStartedActivity());
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 is the one later passed back to onRequestPermissionsResult.
        assertEquals(2, shadowOf(asked).getLastRequestedPermission().requestCode);
        shadowOf(asked.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        Gallery153163 grid = Robolectric.setupActivity(Gallery153163.class);
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        MenuItem wallpaper = contextMenuOf(recycler.getChildAt(0)).getItem(0);
        grid.onContextItemSelected(wallpaper);
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
        // With no rationale, the permission request is started at once.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(grid).getNextStartedActivity().getAction());


        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting makes the activity copy the photo to Pictures/Titanic Ringtones, insert it into
        // the media store and offer ATTACH_DATA through a chooser.
        grid.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Titanic Ringtones");
        assertTrue(new File(folder, "wallpaper.jpg").length() > 0);
        assertEquals(new File(folder, "wallpaper.jpg").getAbsolutePath(), mediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        Intent attach = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertNotNull(attach.getData());

        // A second copy must not overwrite wallpaper.jpg, so it gets the name wallpaper1.jpg.
        grid.onContextItemSelected(wallpaper);
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void setAsWallpaperWithNoAppSetsItDirectlyAndToastsWhenItChanges() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LegacyMediaStore.register();
        Gallery153163_Content pager = openPager(0);
        // Starting an activity that nothing resolves now fails, so the pager must set the system
        // wallpaper itself.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(pager)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));

        // The wallpaper-changed broadcast is what triggers the toast.
        pager.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Shows a grid of photo thumbnails read from an asset folder and lets the user open a photo, set
 * it as wallpaper, or share it from a long-press context menu. PhotoAdapter reads file names from
 * a string array resource and loads thumbnails through ImageCache. Each view holder reports taps
 * to the activity through PhotoClickListener and builds the context menu, using the adapter
 * position as the menu item id. onContextItemSelected reads that id back and asks for storage
 * write permission when needed. applyPhoto then copies the asset into the public Pictures
 * directory, registers it with MediaStore and offers it to a "set as" chooser, falling back to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast for wallpaper changes this activity started.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.Manifest;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery153163 extends AndromoActivity implements PhotoClickListener {

	/**
	 * Computed once when the class loads; the leading false leaves only the device check. View
	 * holders read it to decide on the context menu, and applyPhoto reads it as a guard.
	 */
	private static boolean wallpaperEnabled = false || !DeviceUtils.isWallpaperDisabled();

	private static boolean shareEnabled = true;

	protected RecyclerView recyclerView;

	private int selectedPosition = -1;

	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
	 * receiver, so the success toast follows only changes made here.
	 */
	private boolean wallpaperPending = false;

	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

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

	/**
	 * Binds one square grid cell per entry of the index file array; thumbnailSize is the cell edge
	 * computed in onCreate, and clickListener is handed to every holder.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
		private final LayoutInflater inflater;

		private ImageCache imageCache = null;

		private int thumbnailSize;

		private PhotoClickListener clickListener;

		String[] photoFiles;

		Resources resources;
		/**
		 * Thumbnails come from this index array while getPhotoPath reads
		 * Gallery153163_photo_files, so both arrays must list photos in the same order for one
		 * position to mean the same picture.
		 */
		int photoArrayId = R.array.Gallery153163_photo_index_files;

		public PhotoAdapter(final Context context, int thumbnailSize, PhotoClickListener clickListener) {
			this.inflater = LayoutInflater.from(context);
			this.imageCache = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		@Override
		public PhotoViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, thumbnailSize, clickListener);
		}

		@Override
		public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
			if (holder != null && holder.thumbnail != null) {
				// Same asset folder prefix that getPhotoPath uses, so thumbnails and full photos
				// resolve relative to one directory.
				final String photoFileName = "Gallery153163/gallery_801473_671848_153163/" + photoFiles[position];
				ThumbnailTask task = new ThumbnailTask(holder.thumbnail, photoFileName);

				// Tagging the recycled view with the path before the lookup records which photo it
				// now waits for; the tag is cleared when the cache already holds the drawable.
				holder.thumbnail.setTag(photoFileName);

				// The task goes along with the lookup; on a null result the view keeps its current
				// image and its tag.
				final BitmapDrawable drawable = imageCache.get(photoFileName, task);
				if (drawable != null) {
					holder.thumbnail.setImageDrawable(drawable);
					holder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public PhotoViewHolder(final View itemView, final int thumbnailSize, final PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

				// The listener is attached only when at least one entry would be added, so with
				// both flags off a long press opens no menu.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}

				this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					// Forces each thumbnail into a thumbnailSize by thumbnailSize square.
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public void onClick(final View view) {
				if (clickListener != null) {
					// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
					// detached or pending layout; it is passed on unchanged.
					int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the menu item id and the group id picks the action (1
				// wallpaper, 3 share); onContextItemSelected decodes both and passes id -1 on to
				// the superclass.
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}

		}
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The filter catches every wallpaper change on the device; the flag drops the ones
			// this activity did not start, and resetting it limits the toast to one per change.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private Uri copyPhotoToPictures(final int photoId, final boolean isWallpaperIntent) {
		String photoPathStr = getPhotoPath(photoId);
		if (photoPathStr == "") {
			return null;
		}

		Uri photoPathUri = Uri.parse(photoPathStr);
		if (photoPathUri == null) {
			return null;
		}

		String name = photoPathUri.getLastPathSegment();
		String filenameExt = name.substring(name.lastIndexOf("."));
		if (isWallpaperIntent) {
			if (name != null && !"".equals(name)) {
				filenameExt = name.substring(name.lastIndexOf("."));
				name = "wallpaper";
			} else {
				name = "wallpaper";
				filenameExt = ".jpg";
			}
		} else {
			if (name == null || "".equals(name)) {
				name = "image";
				filenameExt = ".jpg";
			}
		}

		File pictures;
		// FROYO is API 8; older versions build the same Pictures path by hand under the external
		// storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Titanic Ringtones");
		} else {
			pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Titanic Ringtones");
		}
		// If the directory cannot be made, opening the output file throws an IOException, which is
		// caught below and turns the result into null.
		if (!pictures.exists()) {
			pictures.mkdirs();
		}

		String uri = null;
		String dir = pictures.getAbsolutePath();
		if (dir != null) {
			uri = uniquePhotoUri(dir, name, filenameExt);
		}

		Uri resultUri = null;
		File dstFile = null;
		if (uri != null) {
			resultUri = Uri.parse(uri);
			if (resultUri != null) {
				dstFile = new File(resultUri.getPath());
			}
		}

		if (dstFile != null) {
			try {
				AssetFileDescriptor aFd = getResources().getAssets().openFd(photoPathStr);
				copyStream(aFd, dstFile);
				// Asks the media scanner to index the new file; applyPhoto does not wait for it,
				// which is why it can insert the MediaStore row itself.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
			} catch (IOException e) {
				e.printStackTrace();
				resultUri = null;
			}
		}

		return resultUri;
	}

	private static String uniquePhotoUri(final String destinationDir, final String name, final String fileExt) {
		String fileName = name + fileExt;
		File file = new File(destinationDir, fileName);
		int counter = 0;
		while (file.exists()) {
			counter++;
			fileName = name + counter + fileExt;
			file = new File(destinationDir, fileName);
		}
		return "file://" + destinationDir + File.separator + fileName;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, closes both streams in finally, and rethrows
	 * any IOException after printing it so copyPhotoToPictures can return null.
	 */
	private static void copyStream(final AssetFileDescriptor aFd, final File dstFile) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			final byte[] buffer = new byte[8192];
			in = new BufferedInputStream(aFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));

			for (;;) {
				final int count = in.read(buffer);
				if (count == -1) {
					break;
				}
				out.write(buffer, 0, count);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a position to its asset path; an empty array entry yields an empty string, which every
	 * caller treats as no photo. The position must lie within the array.
	 */
	private String getPhotoPath(final int photoId) {
		String[] photoFiles;
		photoFiles = getResources().getStringArray(R.array.Gallery153163_photo_files);
		return (photoFiles[photoId] != "") ? "Gallery153163/gallery_801473_671848_153163/" + photoFiles[photoId] : "";
	}

	/**
	 * Needs storage permission already granted, since it writes to external storage;
	 * onContextItemSelected and onRequestPermissionsResult call it only then.
	 */
	private void applyPhoto(final int photoId) {
		if (!wallpaperEnabled) {
			return;
		}

		// From GINGERBREAD (API 9), or when WallpaperUtils prefers a chooser, the photo goes to a
		// "set as" chooser; otherwise it is streamed straight to WallpaperManager with no copy.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperUtils.prefersChooser()) {
			if (!wallpaperEnabled) {
				return;
			}

			final String photoPathStr = getPhotoPath(photoId);
			if (photoPathStr != "") {
				// wallpaperEnabled is true at this point, so the copy is always named "wallpaper"
				// with the asset's extension.
				final Uri resultUri = copyPhotoToPictures(photoId, wallpaperEnabled);
				if (resultUri == null) {
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}

				File imageFile = new File(resultUri.getPath());
				String filePath = imageFile.getAbsolutePath();
				Uri imageContentUri = null;
				// Finds the MediaStore row whose DATA column equals the copy's absolute path, so
				// other apps receive a content URI rather than a file path.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
						new String[] { filePath }, null);
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				} else if (imageFile.exists()) { // check if the file exists
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filePath);
					imageContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (cursor != null) {
					cursor.close();
				}

				if (imageContentUri != null) {
					final Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					wallpaperIntent.setDataAndType(imageContentUri, "image/*");
					wallpaperIntent.putExtra("mimeType", "image/*");
					// The grant flags let whichever app is chosen open the content URI.
					wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					final Intent chooserIntent = Intent.createChooser(wallpaperIntent,
							this.getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
						// Reached when no app accepts ATTACH_DATA; WallpaperUtils decides between
						// its own fallback screen and setting the wallpaper directly.
						if (WallpaperUtils.isFallbackNeeded()) {
							WallpaperUtils.showFallback(this);
						} else {
							// No activity can take the image: set it directly as wallpaper
							try {
								if (photoPathStr != "") {
									try {
										// Set before setStream so the change broadcast that
										// follows finds the flag set and shows the toast.
										wallpaperPending = true;
										InputStream photoIs = getResources().getAssets().open(photoPathStr);
										try {
											WallpaperManager.getInstance(this).setStream(photoIs);
										} finally {
											photoIs.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException e1) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e1) {
							}
						}
					}
				}
			}
		} else {
			// Same direct path as the fallback above, reading the asset stream without copying it
			// to storage.
			final String photoPathStr = getPhotoPath(photoId);
			if (photoPathStr != "") {
				try {
					wallpaperPending = true;
					InputStream photoIs = getResources().getAssets().open(photoPathStr);
					try {
						WallpaperManager.getInstance(this).setStream(photoIs);
					} finally {
						photoIs.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	int themeId = -1;

	private int spanCount = 0;

	private int itemSize = 0;

	/**
	 * 0 and any value but 1 give a list layout; it is never reassigned here, so the grid with
	 * spacing is the one used.
	 */
	private int layoutMode = 1;

	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Holds the chosen position while a permission request is pending, so
	 * onRequestPermissionsResult can apply that photo.
	 */
	private int pendingItemId;

	int permissionRequestCode;

	PhotoAdapter photoAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; registration is unconditional, so that call
		// always has a receiver to remove.
		registerReceiver(this.wallpaperChangeReceiver, receiverFilter);

		if (themeId == -1) {
			themeId = ResourceUtil.getThemeId(this);
		}

		setToolbarTitle(R.string.Gallery153163_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {

			final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// Rounding the span up keeps cells at most a third of the shorter side. A 1080x1920
			// screen gives min(360, 640) = 360, span 3 and size 360; a 1000x1920 screen gives 333,
			// 1000/333 = 3 < 3.003 so span 4, and size 250.
			itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / itemSize;
			if (spanCount < display.getWidth() / (double) itemSize) {
				spanCount++;
			}
			itemSize = display.getWidth() / spanCount;

			recyclerView.setHasFixedSize(true);

			switch (layoutMode) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, spanCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(layoutManager);

			photoAdapter = new PhotoAdapter(this, itemSize, this);

			if (layoutMode == 1) {
				recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(photoAdapter);
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.wallpaperChangeReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 2 matches permissionRequestCode set in onContextItemSelected and the literal used for
		// the direct request.
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyPhoto(pendingItemId);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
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
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public final void onPhotoClick(int position) {
		// The detail activity is loaded by name; if that class cannot be found the tap is ignored.
		// CLEAR_TOP reuses an open instance, and index_position tells it which photo to show.
		final String photoClassName = "com.gallavo.titanic.ringtones.and.wallpaper.offline.Gallery153163_Content";
		try {
			Class photoClass = Class.forName(photoClassName);
			Intent intent = new Intent(this, photoClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			Navigator.navigate(this, intent);
		} catch (ClassNotFoundException e) {
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 comes from a holder that had no adapter position, so no photo can be picked.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1: {
			if (wallpaperEnabled) {
				permissionRequestCode = 2;

				pendingItemId = itemId;

				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String permissionRequestMessage = getString(R.string.file_save_permission_request);

						// One listener serves both buttons; only the positive one requests
						// permission, so cancelling leaves the photo unapplied.
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery153163.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								default:
									break;
								}
							}
						};

						new android.support.v7.app.AlertDialog.Builder(this)
								.setMessage(permissionRequestMessage)
								.setPositiveButton(android.R.string.ok, positiveListener)
								.setNegativeButton(android.R.string.cancel, positiveListener)
								.create().show();

					} else {

						// Uses the literal 2, the same code that onRequestPermissionsResult
						// handles.
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								2);


					}
				} else {
					applyPhoto(pendingItemId);
				}
			}
			return true;
		}
		// PhotoViewHolder adds no entries in group 2, so this only consumes such an item.
		case 2: {
			return true;
		}
		case 3: {
			if (shareEnabled) {
				Intent shareIntent = null;

				if (shareEnabled) {
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");

					String photoPathStr = getPhotoPath(itemId);
					if (photoPathStr != "") {
						// The photo is shared through a content URI on the app's asset provider,
						// so nothing is copied and no storage permission is asked; the type stays
						// image/jpeg whatever the extension.
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.gallavo.titanic.ringtones.and.wallpaper.offline.provider.FileAssetProvider/" + photoPathStr));

						shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
					} else {
						shareIntent = null;
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery153163_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One ParentChecker shared by all instances; isParentReachable queries it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}

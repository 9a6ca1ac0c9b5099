/*
 * Callback a photo grid uses to report the tapped photo's adapter position.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Told which photo of a grid was tapped.
 */
public interface PhotoClickListener {

    void onPhotoClick(int position);
}

/*
 * Configures Glide to prefer ARGB_8888, 32-bit color with alpha, when decoding bitmaps, and
 * registers no extra components.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
	
}

package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that adjusts Glide's builder settings.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Decodes images as ARGB_8888, four bytes per pixel, keeping full colour and alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
	
}

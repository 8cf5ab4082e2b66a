/*
 * A Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps.
 */
package com.mivorio.dev679836.app703262;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide registers no components beyond its own defaults.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}

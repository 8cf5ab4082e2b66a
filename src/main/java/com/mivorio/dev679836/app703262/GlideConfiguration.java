package com.mivorio.dev679836.app703262;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Images decode as ARGB_8888, four bytes per pixel, keeping full colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

package com.sydevo.daisies.wallpapers;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decode bitmaps as 32-bit ARGB, keeping full colour and alpha.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

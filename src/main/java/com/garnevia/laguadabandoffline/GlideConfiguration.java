package com.garnevia.laguadabandoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed. All other builder settings stay as they are.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps at full ARGB_8888 quality
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

package com.sollania.laguupinipinmp3cover;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decodes images as full ARGB_8888 for quality, at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

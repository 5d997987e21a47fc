/*
 * Glide module that makes Glide prefer decoding bitmaps as ARGB_8888, four bytes per pixel with
 * full alpha. The setting is applied through applyOptions when Glide builds its instance.
 */
package com.sollania.laguupinipinmp3cover;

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

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The app loads images through Glide's own components and registers none.
    }
}

package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Reads the screen's orientation and width from the context's resources. The width is the
 * portrait one (the shorter side), so that landscape tiles keep their portrait width.
 */
public class ScreenUtils {

    public static boolean isLandscape(Context context) {
        // ORIENTATION_SQUARE and ORIENTATION_UNDEFINED both count as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

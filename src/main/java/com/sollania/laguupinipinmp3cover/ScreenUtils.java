package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the screen's orientation and width from the context's resources.
 */
public class ScreenUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

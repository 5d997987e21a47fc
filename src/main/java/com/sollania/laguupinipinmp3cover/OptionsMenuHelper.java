package com.sollania.laguupinipinmp3cover;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items that are not the screen's own.
 */
public class OptionsMenuHelper {

    public static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        // The menu resource holds no items of its own, so only Up is left to handle.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // Returning false lets the activity fall back to its default handling for other items.
        return false;
    }
}

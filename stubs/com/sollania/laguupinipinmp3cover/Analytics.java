// Stand-in for the analytics service, which can't be had here: each event is written to the log.
package com.sollania.laguupinipinmp3cover;

import android.util.Log;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " " + action + " " + label);
    }
}

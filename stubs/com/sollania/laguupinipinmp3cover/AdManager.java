// Stand-in for the ad network's SDK, which can't be had here: it loads no ad, so the content ad
// layout stays empty and the app runs on.
package com.sollania.laguupinipinmp3cover;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onDashboardCreated() {
    }
}

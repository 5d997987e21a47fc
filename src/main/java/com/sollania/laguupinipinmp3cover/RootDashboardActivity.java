package com.sollania.laguupinipinmp3cover;

import android.content.Intent;

/**
 * The launcher: the root dashboard keeps its action bar, so the options menu shows, and loads the
 * content ad.
 */
public class RootDashboardActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }

    @Override
    protected void onEntryClick(int position) {
        // position must be a valid index into getActivityClassNames().
        String name = getActivityClassNames()[position];
        // The store entry is a link, not an activity, so it runs its intent itself.
        if (name.equals(Googleplay_1595821980_943ca7e7a4.class.getSimpleName())) {
            new Googleplay_1595821980_943ca7e7a4().runIntent(this);
        } else {
            // The name is resolved as a class in the package named by getPackageName().
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }
}

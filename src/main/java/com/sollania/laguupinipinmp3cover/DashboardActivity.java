/*
 * Base screen for dashboard activities. On creation it either hides the action bar or, when the
 * bar stays, records this screen's position in the list returned by getActivityClassNames. It then
 * loads a content ad if the subclass asks for one and notifies AdManager. The options menu adds a
 * share item beside the inflated dashboard menu. Other menu items go to OptionsMenuHelper before
 * the superclass sees them.
 */
package com.sollania.laguupinipinmp3cover;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * -1 means not yet resolved or not found among the listed names; onCreate searches only while
     * it is still -1, so a value set earlier is kept.
     */
    int activityIndex = -1;

    private ImageView backgroundImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            if (activityIndex == -1) {
                // Find this activity's position among the listed activity class names
                String[] activityNames = getActivityClassNames();
                String className = getClass().getName();
                // Entries are relative to the package, so the full class name is compared with
                // package name plus a dot plus the entry; for example, package a.b with entry X
                // matches class a.b.X.
                String classNamePrefix = getPackageName() + ".";
                int index = -1;
                for (int i = 0, activityNamesLength = activityNames.length; i < activityNamesLength; i++) {
                    if (className.equals(classNamePrefix + activityNames[i])) {
                        index = i;
                        break;
                    }
                }
                // Stays -1 when no entry matches.
                activityIndex = index;
            }
        }
        // The ad is placed into the contentAdLayout view of the layout the subclass has set.
        if (showsContentAd()) {
            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        AdManager.onDashboardCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code with showAsAction ALWAYS so share stays in the bar instead of the
        // overflow; its id is the one onOptionsItemSelected checks.
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundImage != null) {
            // Dropping both drawables and then the reference lets the images be freed along with
            // the activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(AppUtils.createShareIntent(this));
            return true;
        }
        // Any non-share item goes to OptionsMenuHelper first, and the superclass handles it only
        // when the helper returns false.
        return OptionsMenuHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Read in onCreate: true hides the support action bar and skips the index lookup.
     */
    protected abstract boolean hidesActionBar();

    /**
     * True makes onCreate load a content ad into contentAdLayout.
     */
    protected abstract boolean showsContentAd();
}

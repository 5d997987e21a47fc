/*
 * Robolectric tests of the dashboard activities: the launcher's entries and grid, action-bar and
 * index handling through a listed subclass, the options menu, the store link for each market kind,
 * and the grid's column count in landscape. `open` runs the store link alone, with a context whose
 * resources return a chosen sublink, and reports the URI that was started. Market settings are
 * static and changed by tests, so they are reset after each one.
 */
package com.sollania.laguupinipinmp3cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher dashboard, its options menu, its store link and its grid in landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Sublink of the app's own store page, appended to each market's base in the expected links.
     */
    private static final String PAGE = "details?id=com.sollania.laguupinipinmp3cover";

    /** A dashboard that lists itself, for the branches the launcher does not take. */
    public static class Listed extends DashboardActivity {
        /**
         * Static because Robolectric constructs the activity; a test sets it before building.
         */
        static boolean hide;

        @Override
        protected String[] getActivityClassNames() {
            // The subclass is second in the list, so it is found at index 1 when the action bar is
            // shown.
            return new String[] {"RootDashboardActivity", "DashboardTest$Listed"};
        }

        @Override
        protected boolean hidesActionBar() {
            return hide;
        }

        @Override
        protected boolean showsContentAd() {
            return false;
        }

        @Override
        protected void onEntryClick(int position) {
        }
    }

    @After
    public void resetMarket() {
        // Later tests assume the Google Play market with no custom base.
        AppUtils.market = AppUtils.Market.GOOGLE_PLAY;
        AppUtils.customMarketBaseUrl = "";
    }

    private static RootDashboardActivity launch() {
        // `visible` lays out the grid, so its children exist for reading and clicking.
        return Robolectric.buildActivity(RootDashboardActivity.class).setup().visible().get();
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    private static Intent tap(Activity activity, int position) {
        grid(activity).getChildAt(position).performClick();
        // The activity started by the click, or null if none started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app that views links of the scheme, as a store app does. */
    private static void installStore(String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(store);
        // With a VIEW handler for the scheme installed, the store link takes the market URI
        // instead of the web fallback.
        pm.addIntentFilterForActivity(store, filter);
    }

    /** Runs the store link with the sublink resource reading sublink; the URI it opened, or null. */
    private static String open(String sublink) {
        Application app = RuntimeEnvironment.getApplication();
        Resources r = app.getResources();
        // Only the sublink string is replaced; every other id comes from the real resources.
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1595821980_943ca7e7a4_sublink ? sublink : super.getString(id);
            }
        };
        new Googleplay_1595821980_943ca7e7a4().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself means code that reads resources through the application context
                // still sees the replaced sublink.
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void launcherShowsItsEntriesAndOpensAPlayer() {
        RootDashboardActivity activity = launch();
        RecyclerView grid = grid(activity);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText());
        }
        // The third entry is the store link that the tests below tap at position 2.
        assertEquals("[Lagu Upin Ipin, Lagu Upin Ipin 2, Rate this app]", titles.toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.contentAdLayout) != null);
        assertEquals(Audioplayer_1595820850_23956b7e20.class.getName(), tap(activity, 1).getComponent().getClassName());
    }

    @Test
    public void actionBarFollowsHidesActionBarAndListedIndexIsFound() {
        Listed.hide = false;
        Listed shown = Robolectric.buildActivity(Listed.class).setup().get();
        assertTrue(shown.getSupportActionBar().isShowing());
        assertEquals(1, shown.activityIndex);
        Listed.hide = true;
        Listed hidden = Robolectric.buildActivity(Listed.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        // When the action bar is hidden, the listed class is not found and the index stays -1.
        assertEquals(-1, hidden.activityIndex);
    }

    @Test
    public void menuSharesTheStoreLinkAndUpFinishes() {
        RootDashboardActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://play.google.com/store/apps/" + PAGE, sent.getStringExtra(Intent.EXTRA_TEXT));
        // An unknown id is not handled and does not finish; Up is handled and finishes.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeEntryOpensTheMarketLinkOrTheWebFallback() {
        RootDashboardActivity activity = launch();
        // Without an app for market links, the link opens in the web store.
        assertEquals("http://play.google.com/store/apps/" + PAGE, tap(activity, 2).getDataString());
        installStore("market");
        assertEquals("market://" + PAGE, tap(activity, 2).getDataString());
    }

    @Test
    public void webFallbackFollowsTheLinkKind() {
        // A developer name link keeps http, a numeric dev link uses https, and a search keeps its
        // query but drops `apps/` from the path.
        assertEquals("http://play.google.com/store/apps/developer?id=Upin", open("developer?id=Upin"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", open("dev?id=42"));
        assertEquals("http://play.google.com/store/search?q=upin", open("search?q=upin"));
    }

    @Test
    public void amazonAndCustomMarketsOpenTheirLinks() {
        AppUtils.market = AppUtils.Market.AMAZON;
        installStore("amzn");
        // An asin details link maps to the amzn apps path; a Play-style page has no mapping, so
        // nothing opens and a toast shows.
        assertEquals("amzn://apps/B0UPIN", open("details?asin=B0UPIN"));
        assertNull(open(PAGE));
        assertEquals("Unable to open the market link", ShadowToast.getTextOfLatestToast());
        AppUtils.market = AppUtils.Market.CUSTOM;
        // A custom market with an empty base opens nothing; once a base is set, the sublink is
        // appended to it.
        assertNull(open(PAGE));
        AppUtils.customMarketBaseUrl = "https://apps.example/";
        assertEquals("https://apps.example/" + PAGE, open(PAGE));
    }

    @Test
    public void landscapeGridSetsColumnsFromTheWidthAfterFirstLayout() {
        // A 1000 x 500 dp landscape screen; a portrait tile there is 500 / 2 = 250 wide.
        RuntimeEnvironment.setQualifiers("w1000dp-h500dp-land");
        // The grid is 0 wide at attach; after layout, portrait tiles (500 / 2) fit 4 times in 1000.
        assertEquals(4, ((GridLayoutManager) grid(launch()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void spanCountIsTheOneWhoseTilesComeClosestToPortraitTiles() {
        RuntimeEnvironment.setQualifiers("w1000dp-h500dp-land");
        RecyclerView grid = grid(launch());
        // Attached to a laid-out grid the count is computed at once: 1000 / 6 is closest to 500 / 3.
        grid.setLayoutManager(new ColumnGridLayoutManager(grid.getContext(), 3));
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}

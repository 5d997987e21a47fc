/*
 * Checks under Robolectric that the app's library setup takes effect. One test reads Glide's
 * decode format through reflection and expects the ARGB_8888 preference. The other adds a
 * one-checkbox preference fragment to a bare activity, lays out its list by hand and checks that
 * the title may span more than one line.
 */
package com.sollania.laguupinipinmp3cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's hooks into its libraries: the Glide module named in the manifest and the checkbox
 * preference that a preference screen binds.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void glideReadsGlideConfigurationFromTheManifest() throws Exception {
        // Glide.get builds the shared instance on first use and applies the configuration modules
        // that the manifest lists, so the format read below reflects the app's module.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7 keeps the decode format behind a package-private getter; its own default is RGB_565.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Without this, invoke would throw IllegalAccessException on the package-private getter.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    /**
     * The screen is built in code, holding one CustomCheckboxPreference with a long title, so only
     * that preference's own layout decides whether the title wraps.
     */
    public static class CheckboxScreen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setTitle("Download each track to the cache before it is played");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        CheckboxScreen fragment = new CheckboxScreen();
        // commitNow attaches the fragment at once, so its list view exists for the calls below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list creates its rows only after it is measured and laid out, so without these two
        // calls getChildAt(0) would return null.
        fragment.getListView().measure(0, 0);
        fragment.getListView().layout(0, 0, 480, 800);
        TextView title = (TextView) fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}

/*
 * Tests the settings screen, where SettingsActivity places a framework PreferenceFragment in
 * android.R.id.content. One test reads the theme list's summary, then writes a new theme value
 * directly to the default shared preferences and expects the controller to hold a new activity
 * once the main looper runs. The other test clicks the thumbnail-cache entry, polls until it is
 * enabled again, and checks its summary.
 */
package com.dalbefen.nxplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dalbefen.ffplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void listSummariesShowTheChoiceAndAThemeChangeRecreates() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference theme = fragment.findPreference(activity.getString(R.string.pref_key_general_themestyle));
        // The summary shows the label of the chosen entry, not its stored value.
        assertEquals("Light", theme.getSummary().toString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_general_themestyle), "1").commit();
        ShadowLooper.idleMainLooper();
        // A different instance from the controller means the theme change recreated the activity.
        assertNotSame(activity, controller.get());
    }

    @Test
    public void clearingTheThumbnailCacheShowsZeroBytes() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference clear = fragment.findPreference("clearthumbnailcache");
        // Calls the fragment's click handler directly with this preference, as a tap on it would.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), clear);
        ShadowLooper.idleMainLooper();
        // Polls up to 50 times, 20 ms apart, about 1 s in all, until the entry is enabled again.
        // An interrupt ends the wait early.
        for (int i = 0; i < 50 && !clear.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        // The expected text comes from formatFileSize for 0 bytes in the activity's locale, not
        // from a fixed string.
        assertEquals(android.text.format.Formatter.formatFileSize(activity, 0), clear.getSummary().toString());
    }
}

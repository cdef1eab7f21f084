package com.dalbefen.nxplayer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Formatter;

import app.base.BaseActivity;
import app.media.PrefUtils;
import app.media.ThemeHelper;
import app.media.ThumbnailCache;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.network.httpserver.CacheManager;

/**
 * Hosts SettingsFragment and recreates itself only when the theme style preference changes to a
 * different value.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Theme style used by the current instance. Each change is compared against it so that
     * recreate() runs only on a real switch.
     */
    private int themeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeId = ThemeHelper.getThemeStyle(this);
        // setTheme runs before the fragment is added, so the fragment's views are inflated with
        // the chosen theme.
        setTheme(ThemeHelper.getThemedResource(this, ThemeHelper.appThemes));
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        PrefUtils.registerListener(this, this);
    }

    @Override
    protected void onDestroy() {
        PrefUtils.unregisterListener(this, this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.pref_key_general_themestyle).equals(key)) {
            // Without this check, writing the same value again would recreate the activity for
            // nothing.
            if (ThemeHelper.getThemeStyle(this) != themeId) {
                themeId = ThemeHelper.getThemeStyle(this);
                this.recreate();
            }
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 when the value matches no entry value, and the
                    // summary is then cleared to null.
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                } else {
                    // For all other preferences, set the summary to the value's simple string representation.
                    preference.setSummary(stringValue);
                }
                // Returning true lets the new value be stored.
                return true;
            }
        };

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         */
        private static void updateSummary(Preference preference) {
            // Set the listener to update the summary whenever the value changes.
            preference.setOnPreferenceChangeListener(summaryUpdater);

            // Trigger the listener immediately with the preference's current value.
            summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
            // Each key passed to updateSummary must exist in pref_settings and hold a String.
            // findPreference returns null for an unknown key, and getString throws
            // ClassCastException for any other stored type.
            updateSummary(findPreference(getString(R.string.pref_key_general_themestyle)));
            updateSummary(findPreference(getString(R.string.pref_key_general_thumbnailstyle)));
            updateSummary(findPreference(getString(R.string.pref_key_general_thumbnailaspectratio)));
            updateSummary(findPreference(getString(R.string.pref_key_audioplayer_actionbuttonmode)));
            updateSummary(findPreference(getString(R.string.pref_key_videoplayer_solution)));
            // Retrieve and display cache size
            ThumbnailCache.Companion.requestCacheSize(getActivity(), new ThumbnailCache.Companion.Callback() {
                @Override
                public void onCleared(boolean success) {
                }

                @Override
                public void onSizeComputed(long sizeBytes) {
                    // The preference is looked up again by key when the size arrives. A null
                    // result leaves the summary as it was.
                    Preference cachePref = findPreference("clearthumbnailcache");
                    if (cachePref != null) {
                        cachePref.setSummary(Formatter.formatFileSize(getActivity(), sizeBytes));
                    }
                }
            });

            // Retrieve and display cache size for web server cache
            CacheManager.Companion.getCacheSizeAsync(getActivity(), new CacheManager.Companion.CacheCallback() {
                @Override
                public void onSizeComputed(long sizeBytes) {
                    Preference cachePref = findPreference("clearwebservercache");
                    if (cachePref != null) {
                        cachePref.setSummary(Formatter.formatFileSize(getActivity(), sizeBytes));
                    }
                }

                @Override
                public void onCacheCleared(boolean success) {
                }
            });
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The item stays disabled while a clear is running, so a second clear cannot start.
            // onCleared enables it again.
            if ("clearthumbnailcache".equals(preference.getKey())) {
                // Clear the cache asynchronously; the preference is re-enabled when done.
                ThumbnailCache.Companion.clearCacheAsync(getActivity(), new ThumbnailCache.Companion.Callback() {
                    @Override
                    public void onSizeComputed(long sizeBytes) {
                    }

                    @Override
                    public void onCleared(boolean success) {
                        // The summary shows zero bytes and the item is enabled again, whatever the
                        // value of success.
                        Preference clearCachePref = findPreference("clearthumbnailcache");
                        if (clearCachePref != null) {
                            clearCachePref.setSummary(Formatter.formatFileSize(getActivity(), 0));
                            clearCachePref.setEnabled(true);
                        }
                    }
                });
                preference.setEnabled(false);
                // true marks the click as handled. Keys other than the two cache items fall
                // through to the default handling.
                return true;
            } else if ("clearwebservercache".equals(preference.getKey())) {
                // Clear the web server cache asynchronously
                CacheManager.Companion.clearCacheAsync(getActivity(), new CacheManager.Companion.CacheCallback() {
                    @Override
                    public void onSizeComputed(long sizeBytes) {
                    }

                    @Override
                    public void onCacheCleared(boolean success) {
                        Preference cachePref = findPreference("clearwebservercache");
                        if (cachePref != null) {
                            cachePref.setSummary(Formatter.formatFileSize(getActivity(), 0));
                            cachePref.setEnabled(true);
                        }
                    }
                });
                preference.setEnabled(false);
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}

/*
 * Thin static wrappers over the default SharedPreferences, including typed getters that fall back
 * to a given default and typed setters that apply each change. It also registers listeners and
 * provides putLastPlaySource, which records the last played source as a type name plus a URL built
 * by UrlParams.appendPlayParams.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalbefen.ffplayer.R;

public class PrefUtils {

    /**
     * These getters return defaValue when the key is absent and also when reading throws. One such
     * case is the ClassCastException SharedPreferences raises when the value stored under key has
     * another type.
     */
    static public boolean getBoolean2(Context context, String key, boolean defaValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaValue);
        } catch (Exception e) {
            return defaValue;
        }
    }

    static public int getInt2(Context context, String key, int defaValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaValue);
        } catch (Exception e) {
            return defaValue;
        }
    }

    static public long getLong2(Context context, String key, long defaValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaValue);
        } catch (Exception e) {
            return defaValue;
        }
    }

    static public String getString2(Context context, String key, String defaValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaValue);
        } catch (Exception e) {
            return defaValue;
        }
    }

    /**
     * Each setter saves with apply, which updates the in-memory preferences at once and writes to
     * disk in the background, so a following get already sees the new value.
     */
    static public void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    static public void putInt(Context context, String key, int value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt(key, value);
        ed.apply();
    }

    static public void putLong(Context context, String key, long value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong(key, value);
        ed.apply();
    }

    static public void putString(Context context, String key, String value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(key, value);
        ed.apply();
    }

    /**
     * SharedPreferences keeps listeners by weak reference, so the caller must hold a strong
     * reference to listener or it can stop receiving changes. Pair each call with
     * unregisterListener.
     */
    static public void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }


    /**
     * type must be non-null. Both values go through one editor, so they are applied together.
     * Example: "/m/a.mp4" with index 2 and position 0 stores the type's getName() and
     * "/m/a.mp4?nxext=1&index=2".
     */
    static public void putLastPlaySource(Context context, MediaType type, String filePath, int index, int position) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(context.getString(R.string.pref_key_player_lastplaysourcetype), type.getName());
        String lastPlaySourceUrl = UrlParams.appendPlayParams(filePath, index, position, null);
        ed.putString(context.getString(R.string.pref_key_player_lastplaysource), lastPlaySourceUrl);
        ed.apply();
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}

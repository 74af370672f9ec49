/*
 * Reads every setting through getAll and its text form, so a value stored as a boolean, int or
 * string parses the same way, and text that does not parse gives back the default. Defaults are
 * written at start by the setDef methods, which keep any value already stored; the getters also
 * carry their own defaults in case nothing was written.
 */
package com.dormevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;

/**
 * Settings in the default SharedPreferences, keyed by the string resource given. Ints and floats
 * are kept as strings, as a ListPreference writes them.
 */
public class PreferencesMan {
    /**
     * Keys are string resource ids; getString turns each into its key text when used.
     */
    public static final int PREF_ORIENTATION = R.string.pref_key_layout_orientation;
    public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
    public static final int PREF_DEBUG = R.string.pref_key_other_debug;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A stored value of any type is read back as its text.
    private static String getString(Context context, int keyResId, String defValue) {
        // getAll is used because typed getters throw ClassCastException on a value stored as
        // another type.
        Object value = getPreferences(context).getAll().get(context.getString(keyResId));
        return value == null ? defValue : value.toString();
    }

    public static boolean getBoolean(Context context, int keyResId, boolean defValue) {
        // parseBoolean gives false for any text other than "true" in any case, so malformed text
        // reads as false, not as the default.
        return Boolean.parseBoolean(getString(context, keyResId, "" + defValue));
    }

    public static int getInt(Context context, int keyResId, int defValue) {
        try {
            // For example, a stored "1" gives 1, while "abc" or "1.5" throws and gives defValue.
            return Integer.parseInt(getString(context, keyResId, "" + defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static float getFloat(Context context, int keyResId, float defValue) {
        try {
            return Float.parseFloat(getString(context, keyResId, "" + defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void setFloat(Context context, int keyResId, float value) {
        // Stored as text, matching what getFloat reads and what setDefFloat writes.
        getPreferences(context).edit().putString(context.getString(keyResId), "" + value).commit();
    }

    // setDef*: 値が無い場合のみ書き込む
    public static void setDefBoolean(Context context, int keyResId, boolean value) {
        if (!getPreferences(context).contains(context.getString(keyResId))) {
            // Only booleans are stored in their own type; ints and floats go through setDefString
            // as text.
            getPreferences(context).edit().putBoolean(context.getString(keyResId), value).commit();
        }
    }

    public static void setDefInt(Context context, int keyResId, int value) {
        setDefString(context, keyResId, "" + value);
    }

    public static void setDefFloat(Context context, int keyResId, float value) {
        setDefString(context, keyResId, "" + value);
    }

    private static void setDefString(Context context, int keyResId, String value) {
        if (!getPreferences(context).contains(context.getString(keyResId))) {
            getPreferences(context).edit().putString(context.getString(keyResId), value).commit();
        }
    }

    /**
     * Writes PreferencesMan's own defaults; each component then writes its own.
     */
    public static void setDefaultPreferences(Context context) {
        setDefBoolean(context, PREF_AUTO_LOAD_STATE, true);
        setDefBoolean(context, PREF_DEBUG, false);
        // SCREEN_ORIENTATION_UNSPECIFIED lets the system choose, and is also the fallback in
        // setRequestedOrientation.
        setDefInt(context, PREF_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void setRequestedOrientation(Activity activity) {
        activity.setRequestedOrientation(getInt(activity, PREF_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }

    public static boolean getAutoLoadState(Context context) {
        return getBoolean(context, PREF_AUTO_LOAD_STATE, true);
    }

    public static boolean isDebugEnabled(Context context) {
        return getBoolean(context, PREF_DEBUG, false);
    }
}

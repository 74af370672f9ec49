/*
 * Stores and reads the single ads-enabled switch in the default preferences, under a key taken
 * from a string resource; the switch counts as on until it is written.
 */
package com.dormevex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdPreferences {
	static public void setAdsEnabled(Context context, boolean enabled) {
		SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = default_pref.edit();
		// commit writes before returning, so a read right after sees the new value.
		editor.putBoolean(context.getString(R.string.pref_key_ads_enabled), enabled).commit();
	}

	static public boolean getAdsEnabled(Context context) {
		SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = default_pref.getBoolean(context.getString(R.string.pref_key_ads_enabled), true);
		return enabled;
	}
}

/*
 * Detects settings left by an older install, wipes them, and shows a one-time notice.
 * updatePrefsFromJohn is static, so it can run before any screen exists, and it sets a
 * process-wide flag that callers read through isUpdated. When this activity is created, it shows
 * the notice and clears that flag again.
 */
package com.dormevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;

public class UpdateActivity extends Activity {
	public static final String PREF_PATH = "RomList_Path";
	private static final String PREFS_PORTRAIT = "layout_default_portrait";
	private static final String PREFS_LANDSCAPE = "layout_default_landscape";
	private static final String PREFS_GAMEDEVICE = "gamepad_device";

	private static boolean mUpdated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// showUpdatedMessage only builds and shows the dialog and returns at once, so the flag is
		// cleared immediately; isUpdated stays true only until this screen is created.
		showUpdatedMessage();
		mUpdated = false;
	}

	public void showUpdatedMessage() {
		String app_name = EnvironmentMan.getAppName(this);
		String format = getString(R.string.msg_update_from_legacy);
		String message = String.format(format, app_name, app_name);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.title_update_from_legacy);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.button_ok, null);
		alert.setCancelable(false);
		// The dialog cannot be cancelled, so leaving it through OK is the only way out, and that
		// also closes the activity.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alert.show();
	}

	public static void updatePrefsFromJohn(Context context) {
		// 고전버전에 남겨놓은 설정이 있나?
		SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (default_pref.contains(PREF_PATH + "0") == false)
			return;

		// The default preferences file is named "<package>_preferences", so clearing it also
		// removes the marker key, and later calls return early at the check above.
		String prefs[] = new String[] { PREFS_PORTRAIT, PREFS_LANDSCAPE,
				PREFS_GAMEDEVICE, context.getPackageName() + "_preferences" };

		for (int i = 0; i < prefs.length; i++) {
			SharedPreferences pref = context.getSharedPreferences(prefs[i],
					MODE_PRIVATE);
			pref.edit().clear().commit();
		}

		mUpdated = true;
	}

	public static boolean isUpdated() {
		return mUpdated;
	}
}

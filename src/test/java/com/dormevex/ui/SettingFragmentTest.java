/*
 * Opens SettingActivity and checks the SettingFragment found in R.id.setting_content: which
 * preferences this build keeps or drops, where two of them lead, and how the fullscreen and
 * vibration length handlers act. Handlers are called straight through their listeners rather than
 * by clicks. Only the handler code runs, and the preference that fired keeps its stored value.
 */
package com.dormevex.ui;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.dormevex.TestHost;
import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.activity.GamePadDeviceActivity;
import com.dormevex.activity.SettingActivity;
import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    @Test
    public void theScreensOfThisBuildAndTheirLinks() {
        TestHost.install();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestHost.settle();
        SettingFragment fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.setting_content);
        // GBA: no aspect ratio, X/Y, Game Boy palettes or purchase screens
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_key_graphics_frame_size)));
        // A null result means the preference is not on this build's screens.
        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_graphics_aspect_ratio)));
        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_vpad_enable_yb)));
        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_other_gb_palette)));
        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_purchase_remove_ads)));

        Preference gamepads = fragment.findPreference(activity.getString(R.string.pref_key_gamepad_settings));
        // This link is a plain Intent on the preference, not a click handler.
        assertEquals(GamePadDeviceActivity.class.getName(), gamepads.getIntent().getComponent().getClassName());

        Preference landscape = fragment.findPreference(activity.getString(R.string.pref_key_vpad_edit_layout_landscape));
        landscape.getOnPreferenceClickListener().onPreferenceClick(landscape);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditLayoutActivity.class.getName(), editor.getComponent().getClassName());
        // The default of -1 makes a missing extra fail; the landscape editor expects 0.
        assertEquals(0, editor.getIntExtra("Orientation", -1));

        // without full screen, hiding the navigation bar and the clock mean nothing
        CheckBoxPreference fullscreen = (CheckBoxPreference) fragment.findPreference(activity.getString(R.string.pref_key_layout_fullscreen));
        CheckBoxPreference navbar = (CheckBoxPreference) fragment.findPreference(activity.getString(R.string.pref_key_layout_hide_navbar));
        assertTrue(navbar.isEnabled());
        // Only the handler runs, so it alone must disable and uncheck the navigation bar option.
        fullscreen.getOnPreferenceChangeListener().onPreferenceChange(fullscreen, false);
        assertFalse(navbar.isEnabled());
        assertFalse(navbar.isChecked());

        ListPreference vibrate = (ListPreference) fragment.findPreference(activity.getString(R.string.pref_key_vpad_vibrate_length));
        // The new length is accepted and also played once: the string "50" becomes a 50 ms
        // vibration.
        assertTrue(vibrate.getOnPreferenceChangeListener().onPreferenceChange(vibrate, "50"));
        assertEquals(50, shadowOf((android.os.Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}

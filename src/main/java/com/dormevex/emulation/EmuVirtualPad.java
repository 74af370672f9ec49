/*
 * Holds the on-screen pad's vibration length setting and registers its default of 0; EmuView
 * vibrates only for lengths above 0.
 */
package com.dormevex.emulation;

import android.content.Context;

import com.dormevex.emu.R;
import com.dormevex.utils.PreferencesMan;

/**
 * Settings of the on-screen pad that EmuView draws.
 */
public class EmuVirtualPad {
    public static final int PREF_VIBRATE_LENGTH = R.string.pref_key_vpad_vibrate_length;
    public static final int DEF_VIBRATE_LENGTH = 0;

    public static void setDefaultPreferences(Context context) {
        PreferencesMan.setDefInt(context, PREF_VIBRATE_LENGTH, DEF_VIBRATE_LENGTH);
    }
}

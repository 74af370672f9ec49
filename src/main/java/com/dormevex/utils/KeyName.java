package com.dormevex.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.emu.R;

/**
 * Readable names of key codes: KEYCODE_BUTTON_A gives "BUTTON_A", and 0 reads as none.
 */
public class KeyName {
    public static String getKeyName(Context context, int keyCode) {
        if (keyCode == 0) {
            return context.getString(R.string.title_gamepad_key_none);
        }
        String name = KeyEvent.keyCodeToString(keyCode);
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }
}

package com.dormevex.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.emu.R;

import java.lang.reflect.Field;

/**
 * Readable names of key codes, from KeyEvent's KEYCODE_ constants: KEYCODE_BUTTON_A gives
 * "BUTTON_A", a code without a constant its number, and 0 reads as none.
 */
public class KeyName {
    public static String getKeyName(Context context, int keyCode) {
        if (keyCode == 0) {
            return context.getString(R.string.title_gamepad_key_none);
        }
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == keyCode) {
                    return field.getName().substring(8);
                }
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        return String.valueOf(keyCode);
    }
}

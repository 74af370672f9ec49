/*
 * Keeps the app's colour themes as two parallel tables, a style and a display name per index, and
 * stores the chosen index in the default shared preferences. Colour helpers read a single
 * attribute either from a given style or from the context's current theme, and map a ROM type to
 * its console colour. The picker dialog lists the names, preselects the stored index and, on a
 * different pick, saves it and calls the listener.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

public class ThemeMan {
    private static final String PREF_THEMEINDEX ="Theme_Index";
    /**
     * Indexed by theme index; must keep the same length and order as NAMES.
     */
    static final int THEMES[] = {
            R.style.NESTheme,
            R.style.SFCTheme,
            R.style.GBCTheme,
            R.style.GBATheme,
            R.style.BlueTheme,
            R.style.RedTheme,
            R.style.PurpleTheme,
            R.style.PinkTheme,
            R.style.BlackTheme,
    };
    static final int NAMES[] = {
            R.string.theme_name_nes,
            R.string.theme_name_sfc,
            R.string.theme_name_gbc,
            R.string.theme_name_gba,
            R.string.theme_name_blue,
            R.string.theme_name_red,
            R.string.theme_name_purple,
            R.string.theme_name_pink,
            R.string.theme_name_black,
    };

    /**
     * index is an attribute id resolved against the style themeId rather than the current theme; a
     * missing attribute yields 0. The TypedArray is recycled so it returns to the system pool.
     */
    public static int getThemeColor(Context context, int themeId, int index){
        TypedArray a;
        a = context.obtainStyledAttributes(themeId, new int[]{index});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Same lookup, but against the context's own current theme.
     */
    public static int getThemeColor(Context context, int index){
        TypedArray a;
        a = context.obtainStyledAttributes(new int[]{index});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * index must lie from 0 to THEMES.length - 1; no range check is made here.
     */
    public static int getThemeId(int index){
        return THEMES[index];
    }

    public interface OnThemeChangeListener{
        void onThemeChange();
    }

    public void showThemeDialog(Context context, int titleId, OnThemeChangeListener listener){
        String[] names = new String[NAMES.length];
        for(int i = 0 ; i < NAMES.length ; i++){
            names[i] = context.getString(NAMES[i]);
        }

        int index = getThemeIndex(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the already active theme only closes the dialog, so the listener fires
                // only on a real change.
                if(index != which){
                    setThemeIndex(context, which);
                    listener.onThemeChange();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    static public void setThemeIndex(Context context, int index){
        // commit writes synchronously, blocking the calling thread until the value is stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_THEMEINDEX, index).commit();
    }

    static public int getThemeIndex(Context context){
        SharedPreferences preferences;
        int defThemeIndex;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is looked up by resource name at run time in the running package, not
        // through a compiled R field.
        int id = context.getResources().getIdentifier("app_def_theme_index", "integer", context.getPackageName());
        defThemeIndex = context.getResources().getInteger(id);

        // The stored index wins; the resource default applies only until a theme has been chosen.
        return preferences.getInt(PREF_THEMEINDEX, defThemeIndex);
    }

    static public int getRomThemeColor(Context context, int romType){
        int color;

        // Only the single SFC, GBC and GBA types get their own colour. Any other value, including 0 or
        // combined bits, falls back to the NES colour.
        switch(romType){
            case EmuEngine.ROM_TYPE_SFC:
                color = context.getColor(R.color.sfc_normal);
                break;
            case EmuEngine.ROM_TYPE_GBC:
                color = context.getColor(R.color.gbc_normal);
                break;
            case EmuEngine.ROM_TYPE_GBA:
                color = context.getColor(R.color.gba_normal);
                break;
            default:
                color = context.getColor(R.color.nes_normal);
                break;
        }
        return color;
    }
}

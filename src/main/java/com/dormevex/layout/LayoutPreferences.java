/*
 * Stores and restores an EmuLayout's settings and item rects in private SharedPreferences files.
 * When the save-multiple preference is on, each view size gets its own file; otherwise there is
 * one file per orientation. load also falls back to the orientation file when the size file lacks
 * a stored width or height. Rects travel through LayoutSettings.rects by reference: save reads
 * them, and load writes stored coordinates into the same Rect objects, leaving the others as the
 * caller set them.
 */
package com.dormevex.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.PreferencesMan;

public class LayoutPreferences {

    private static final String PREF_KEY_DISPLAY_WIDTH = "display_width";
    private static final String PREF_KEY_DISPLAY_HEIGHT = "display_height";
    private static final String PREF_KEY_WIDTH = "width";
    private static final String PREF_KEY_HEIGHT = "height";
    private static final String PREF_KEY_SCREENSCALE = "game_screen_scale";
    private static final String PREF_KEY_BASEVPADSIZE = "base_vpad_size";
    private static final String PREF_KEY_VPADENABLED = "vpad_enabled";
    private static final String PREF_KEY_QUICKSAVE_ENABLED = "quicksave_enabled";
    private static final String PREF_KEY_QUICKLOAD_ENABLED = "quickload_enabled";
    private static final String PREF_KEY_FASTFORWARD_ENABLED = "fastforward_enabled";
    private static final String PREF_KEY_ASPECTRATIO = "screen_aspect_ratio";
    private static final String PREF_KEY_TYPE = "type";
    private static final String PREF_KEY_LEFT = "left";
    private static final String PREF_KEY_TOP = "top";
    private static final String PREF_KEY_RIGHT = "right";
    private static final String PREF_KEY_BOTTOM = "bottom";
    private static final String PREF_KEY_DENSITY = "density";
    private static final String PREFS_MULTI_FORMAT = "layout_%1$d_%2$d";
    private static final String PREFS_LANDSCAPE = "layout_default_landscape";
    private static final String PREFS_PORTRAIT = "layout_default_portrait";

    /**
     * Carrier passed between EmuLayout and this class; load overwrites every scalar field with the
     * stored value or its own default, so the defaults declared here matter only to save.
     */
    public static class LayoutSettings {
        public int displayWidth = 0;
        public int displayHeight = 0;
        public int width = 0;
        public int height = 0;
        public int baseVPadSize = 2;
        public float screenScale = EmuLayout.DEF_FRAME_SCALE;
        public boolean vpadEnabled = true;
        public boolean quickSaveEnabled = true;
        public boolean quickLoadEnabled = true;
        public boolean fastForwardEnabled = true;
        public int screenAspectRatio = 0;
        public float density = 0.0f;
        /**
         * save expects every entry to be non-null, since it calls isEmpty on each one; load skips
         * null entries.
         */
        public Rect rects[] = null;
    }

    public static boolean isEnabledSaveMultiple(Context context) {
        return PreferencesMan.getBoolean(context, R.string.pref_key_layout_save_multiple, false);
    }

    private static SharedPreferences getLayoutPreferences(Context context, int width, int height) {
        // The file name carries the view size; for example, 1080 by 1920 gives layout_1080_1920.
        return context.getSharedPreferences(String.format(PREFS_MULTI_FORMAT, width, height), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDefaultLayoutPreferences(Context context, boolean landscape) {
        return context.getSharedPreferences(landscape?PREFS_LANDSCAPE:PREFS_PORTRAIT, Context.MODE_PRIVATE);
    }

    public static void save(Context context, boolean landscape, int width, int height, LayoutSettings settings) {

        SharedPreferences prefs = null;

        if (isEnabledSaveMultiple(context)) {
            prefs = getLayoutPreferences(context, width, height);
        }
        else {
            prefs = getDefaultLayoutPreferences(context, landscape);
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREF_KEY_DISPLAY_WIDTH, settings.displayWidth);
        editor.putInt(PREF_KEY_DISPLAY_HEIGHT, settings.displayHeight);
        editor.putInt(PREF_KEY_WIDTH, settings.width);
        editor.putInt(PREF_KEY_HEIGHT, settings.height);
        editor.putInt(PREF_KEY_BASEVPADSIZE, settings.baseVPadSize);
        editor.putFloat(PREF_KEY_SCREENSCALE, settings.screenScale);
        editor.putBoolean(PREF_KEY_VPADENABLED, settings.vpadEnabled);
        editor.putBoolean(PREF_KEY_QUICKSAVE_ENABLED, settings.quickSaveEnabled);
        editor.putBoolean(PREF_KEY_QUICKLOAD_ENABLED, settings.quickLoadEnabled);
        editor.putBoolean(PREF_KEY_FASTFORWARD_ENABLED, settings.fastForwardEnabled);
        editor.putInt(PREF_KEY_ASPECTRATIO, settings.screenAspectRatio);
        editor.putFloat(PREF_KEY_DENSITY, settings.density);

        // Rect keys append the item index, as in left3 or bottom3; empty rects are not written, so
        // any values stored earlier under their keys stay in the file.
        for (int i = 0; i < settings.rects.length; i++) {
            if (settings.rects[i].isEmpty()) continue;
            editor.putString(PREF_KEY_TYPE + i, EmuLayout.ITEM_NAME[i]);
            editor.putInt(PREF_KEY_LEFT + i, settings.rects[i].left);
            editor.putInt(PREF_KEY_TOP + i, settings.rects[i].top);
            editor.putInt(PREF_KEY_RIGHT + i, settings.rects[i].right);
            editor.putInt(PREF_KEY_BOTTOM + i, settings.rects[i].bottom);
        }

        // commit writes to storage before it returns, so a load that follows sees the new values.
        editor.commit();
    }

    public static void load(Context context, boolean landscape, int width, int height, LayoutSettings settings) {

        SharedPreferences prefs = null;

        if (isEnabledSaveMultiple(context)) {
            prefs = getLayoutPreferences(context, width, height);
            // A stored width and height mark a size file as written by save; if either is missing,
            // load reads the orientation file instead.
            if (!prefs.contains(PREF_KEY_HEIGHT) || !prefs.contains(PREF_KEY_WIDTH)) {
                prefs = getDefaultLayoutPreferences(context, landscape);
            }
        }
        else {
            prefs = getDefaultLayoutPreferences(context, landscape);
        }

        settings.displayWidth = prefs.getInt(PREF_KEY_DISPLAY_WIDTH, 0);
        settings.displayHeight = prefs.getInt(PREF_KEY_DISPLAY_HEIGHT, 0);
        settings.height = prefs.getInt(PREF_KEY_HEIGHT, 0);
        settings.width = prefs.getInt(PREF_KEY_WIDTH, 0);
        settings.height = prefs.getInt(PREF_KEY_HEIGHT, 0);
        settings.baseVPadSize = prefs.getInt(PREF_KEY_BASEVPADSIZE, 2);
        // INVALID_SCALE marks a missing scale so that EmuLayout keeps its own. A missing density
        // reads as 0, which makes EmuLayout use display ratios instead, and a display size of 0
        // makes it skip rescaling.
        settings.screenScale = prefs.getFloat(PREF_KEY_SCREENSCALE, EmuLayout.INVALID_SCALE);
        settings.vpadEnabled = prefs.getBoolean(PREF_KEY_VPADENABLED, EnvironmentMan.isExistTouchScreen(context));
        settings.quickSaveEnabled = prefs.getBoolean(PREF_KEY_QUICKSAVE_ENABLED, EnvironmentMan.isExistTouchScreen(context));
        settings.quickLoadEnabled = prefs.getBoolean(PREF_KEY_QUICKLOAD_ENABLED, EnvironmentMan.isExistTouchScreen(context));
        settings.fastForwardEnabled = prefs.getBoolean(PREF_KEY_FASTFORWARD_ENABLED, EnvironmentMan.isExistTouchScreen(context));
        settings.screenAspectRatio = prefs.getInt(PREF_KEY_ASPECTRATIO, 0);
        settings.density = prefs.getFloat(PREF_KEY_DENSITY, 0.0f);
        for (int i = 0; i < settings.rects.length; i++) {
            // Only rects that the caller already set up as non-empty are overwritten, and only
            // when all four coordinates are stored; a missing key reads as -1 and leaves the rect
            // unchanged.
            if (settings.rects[i] == null || settings.rects[i].isEmpty()) continue;
            int left = prefs.getInt(PREF_KEY_LEFT + i, -1);
            int top = prefs.getInt(PREF_KEY_TOP + i, -1);
            int right = prefs.getInt(PREF_KEY_RIGHT + i, -1);
            int bottom = prefs.getInt(PREF_KEY_BOTTOM + i, -1);
            if (left == -1 || top == -1 || right == -1 || bottom == -1)
                continue;
            settings.rects[i].left = left;
            settings.rects[i].top = top;
            settings.rects[i].right = right;
            settings.rects[i].bottom = bottom;
        }
    }
}

/*
 * Holds the layout of an emulator view: sixteen item rectangles, where index 9 is the game frame,
 * plus the toggles and preference values that shape them. A caller runs init with the display
 * density, then updateLayout with the view size. updateLayout reloads preferences, builds default
 * rects through the superclass and overlays any saved layout through loadLayout. loadLayout
 * rescales saved rects when the saved display differs, resizes the game frame around its centre
 * and re-anchors rects against the current view size. saveLayout writes the rects back through
 * LayoutPreferences, and isLayoutChanged tells the caller when updateLayout must run again.
 */
package com.dormevex.layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

public class EmuLayout extends DefaultLayout {
    public static final int DEF_ASPECT_RATIO = 0;
    public static final float DEF_FRAME_SCALE = -1.0f;
    public static final boolean DEF_VPAD_ENABLE_AB = true;
    public static final boolean DEF_VPAD_ENABLE_YB = true;
    public static final int DEF_VPAD_SIZE_LANDSCAPE = 2;
    public static final int DEF_VPAD_SIZE_PORTRAIT = 2;

    public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_vpad_size_landscape;
    public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_vpad_size_portrait;
    public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_vpad_enable_ab;
    public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
    public static final int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;
    public static final int PREF_VPAD_ENABLE_YB = R.string.pref_key_vpad_enable_yb;

    /**
     * Used only by getDisplaySize, so the constructor must set it before saveLayout or loadLayout
     * run.
     */
    private WindowManager mWindowManager = null;

    private int mVirtualPadTop = 0;

    private float mDensity = 1.0f;

    private int mLayoutUnit = 8;

    private int mLayoutFlags = 0;
    /**
     * Set from FLAG_KEEP_DEFRES; wherever the frame size is read, it selects the default bitmap
     * type instead of the current one.
     */
    private boolean mKeepDefaultAspectRatio = false;

    private boolean mVPadEnabled = true;
    private boolean mQuickSaveEnabled = true;
    private boolean mQuickLoadEnabled = true;
    private boolean mFastForwardEnabled = true;

    /**
     * When true, loadLayout forces quick save, quick load and fast forward off whatever was saved;
     * it must be set before updateLayout for that call to apply it.
     */
    private boolean mRestrictionEnabled = false;

    private boolean mLREnabled = false;
    private boolean mXYEnabled = false;
    private boolean mABEnabled = true;
    private boolean mYBEnabled = true;

    /**
     * View size from the last updateLayout; both are 0 after init, so isLandscape reports portrait
     * until a layout has been made.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Emulator bitmap size recorded at the last init or updateLayout; isLayoutChanged compares it
     * against the engine's current size.
     */
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;

    private int mPadSizePortrait = 2;
    private int mPadSizeLandscape = 2;

    /**
     * A value of -2 makes the game frame fill the view (see updateGameFrame); any other value is
     * passed to getGameFrameSize.
     */
    private float mFrameScale = DEF_FRAME_SCALE;
    private int mAspectRatio = 0;

    /**
     * Sentinel that LayoutPreferences.load returns when no scale is stored, telling loadLayout to
     * keep the value read from preferences.
     */
    public static final float INVALID_SCALE = 100000.0f;

    /**
     * Indexed by item id 0 to 15; the array is handed by reference to LayoutPreferences, which
     * reads and writes these Rect objects in place.
     */
    private Rect[] mCurrentRects = new Rect[16];

    public EmuLayout(Activity activity, int layoutFlags) {
        // Preferences are read first so pad sizes, frame scale and aspect ratio are already set
        // before any layout is built.
        loadPreferences(activity);
        //
        //  Get flags to tell you what layout to use
        //
        mLayoutFlags = layoutFlags;
        mLREnabled = flagOn(layoutFlags, EmuEngine.FLAG_BUTTON_LR);
        mXYEnabled = flagOn(layoutFlags, EmuEngine.FLAG_BUTTON_XY);
        mKeepDefaultAspectRatio = flagOn(layoutFlags, EmuEngine.FLAG_KEEP_DEFRES);
        mWindowManager = activity.getWindowManager();
    }

    public void setRestrictionEnabled(boolean enabled) {
        mRestrictionEnabled = enabled;
    }

    public boolean getRestrictionEnabled() {
        return mRestrictionEnabled;
    }

    public float getDensity() { return mDensity; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    public boolean isLREnabled() {
        return mLREnabled;
    }

    public boolean isXYEnabled() {
        return mXYEnabled;
    }

    public boolean isABEnabled() {
        return mABEnabled;
    }

    public int getVirtualPadTop() { return mVirtualPadTop; }

    public int getLayoutUnit() {
        return mLayoutUnit;
    }

    public int getVPadSize() {
        if (isLandscape()) {
            return mPadSizeLandscape;
        }
        return mPadSizePortrait;
    }

    public boolean isLandscape() {
        return mWidth > mHeight;
    }

    public boolean isVpadEnabled() {
        return mVPadEnabled;
    }

    public boolean isQuickSaveEnabled() { return mQuickSaveEnabled; }

    public boolean isQuickLoadEnabled() { return mQuickLoadEnabled; }

    public boolean isFastForwardEnabled() { return mFastForwardEnabled; }

    public void setVPadEnabled(boolean enabled) {
        mVPadEnabled = enabled;
    }

    public void setQuickSaveEnabled(boolean enabled) { mQuickSaveEnabled = enabled; }

    public void setQuickLoadEnabled(boolean enabled) { mQuickLoadEnabled = enabled; }

    public void setFastForwardEnabled(boolean enabled) { mFastForwardEnabled = enabled; }

    /**
     * Y/B needs the XY buttons from the layout flags as well as the user preference.
     */
    public boolean isYBEnabled() {
        return mYBEnabled && mXYEnabled;
    }

    public int getLayoutFlags() {
        return mLayoutFlags;
    }

    /**
     * Returns the stored Rect itself, so a caller that changes it changes the layout; ids of 16 or
     * more yield null.
     */
    public Rect getItemRect(int id) {
        if (id >= mCurrentRects.length) {
            return null;
        }
        return mCurrentRects[id];
    }

    /**
     * Items 8 and 9 are always on; 7 also needs A/B, 15 needs XY and Y/B, 10 to 12 follow their
     * own toggles, and ids outside 0 to 15 are off.
     */
    public boolean isItemEnabled(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 13:
            case 14:
                return mVPadEnabled;
            case 7:
                return mVPadEnabled && mABEnabled;
            case 8:
            case 9:
                return true;
            case 10:
                return mQuickSaveEnabled;
            case 11:
                return mQuickLoadEnabled;
            case 12:
                return mFastForwardEnabled;
            case 15:
                return mVPadEnabled && mXYEnabled && mYBEnabled;
            default:
                return false;
        }
    }

    public void init(float density) {
        mDensity = density;
        // One layout unit is 8 density-independent pixels; at density 2.75 it is (int)22.0, which
        // is 22 pixels.
        mLayoutUnit = (int)(mDensity * 8);
        // Zeroing the view size makes the next isLayoutChanged call report a change for any view
        // with a nonzero size.
        mWidth = 0;
        mHeight = 0;
        // FLAG_KEEP_DEFRES selects the default bitmap size.
        mFrameWidth = EmuEngine.getBitmapWidth(mKeepDefaultAspectRatio ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
        mFrameHeight = EmuEngine.getBitmapHeight(mKeepDefaultAspectRatio ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
    }

    public static void setDefaultPreferences(Context context) {
        PreferencesMan.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
        PreferencesMan.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
        PreferencesMan.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
        PreferencesMan.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
        PreferencesMan.setDefInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
        PreferencesMan.setDefBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
    }

    public void loadPreferences(Context context) {
        mABEnabled = PreferencesMan.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
        mPadSizeLandscape = PreferencesMan.getInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
        mPadSizePortrait = PreferencesMan.getInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
        mFrameScale = PreferencesMan.getFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
        mAspectRatio = PreferencesMan.getInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
        mYBEnabled = PreferencesMan.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
    }

    /**
     * Returns true when either the bitmap size of the selected type or the view's size differs
     * from what the last init or updateLayout recorded.
     */
    public boolean isLayoutChanged(View view) {
        int bitmapType = mKeepDefaultAspectRatio ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR;
        if (mFrameWidth != EmuEngine.getBitmapWidth(bitmapType) || mFrameHeight != EmuEngine.getBitmapHeight(bitmapType)) {
            return true;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width != mWidth || height != mHeight) {
            return true;
        }
        return false;
    }

    /**
     * The pad size follows the current orientation, so mWidth and mHeight must already hold the
     * view size.
     */
    private void getDefault(Context context, Rect rects[]) {

        int padSize = 0;
        if (isLandscape()) {
            padSize = mPadSizeLandscape;
        }
        else {
            padSize = mPadSizePortrait;
        }
        getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio, padSize, mLayoutFlags);
    }

    public void uninit() {
    }

    public void updateLayout(Context context, int width, int height) {
        // The size is stored first because getDefault and loadLayout both branch on isLandscape
        // and use mWidth and mHeight.
        mWidth = width;
        mHeight = height;
        mFrameWidth = EmuEngine.getBitmapWidth(mKeepDefaultAspectRatio ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);
        mFrameHeight = EmuEngine.getBitmapHeight(mKeepDefaultAspectRatio ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR);

        //
        //  reload changed preferences
        //
        loadPreferences(context);
        //
        //  get default frame rects for mCurrentRect
        //
        getDefault(context, mCurrentRects);

        // Defaults come first because LayoutPreferences.load only overwrites rects that are
        // non-null and non-empty and have all four coordinates stored; every other rect keeps its
        // default.
        loadLayout(context);
    }

    /**
     * Changes the pad size in memory for the current orientation only, and turns the vpad, quick
     * save, quick load and fast forward back on; none of this is persisted until saveLayout runs.
     */
    public void restoreDefault(Context context, int padSize) {
        if (isLandscape()) {
            mPadSizeLandscape = padSize;
        }
        else {
            mPadSizePortrait = padSize;
        }
        mVPadEnabled = true;
        mQuickSaveEnabled = true;
        mQuickLoadEnabled = true;
        mFastForwardEnabled = true;
        getDefault(context, mCurrentRects);
    }

    public void updateAB() {
        getCustomABYB(mCurrentRects[1], mCurrentRects[2], mCurrentRects[7]);
    }

    public void updateYB() {
        getCustomABYB(mCurrentRects[14], mCurrentRects[2], mCurrentRects[15]);
    }

    /**
     * Changes only the game frame rect; the new scale is written to storage only when saveLayout
     * stores it with the layout.
     */
    public void setFrameScale(float scale) {
        mFrameScale = scale;
        updateGameFrame();
        //
        //  change size
        //
        reviseRect(mWidth, mHeight, mCurrentRects[9]);
    }

    public float getFrameScale() {
        return mFrameScale;
    }

    /**
     * The real display size and density are stored with the rects so that loadLayout can rescale
     * them if they are loaded on a different display.
     */
    public void saveLayout(Context context) {
        Point displaySize = getDisplaySize();
        LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
        settings.displayWidth = displaySize.x;
        settings.displayHeight = displaySize.y;
        settings.width = mWidth;
        settings.height = mHeight;
        settings.baseVPadSize = getVPadSize();
        settings.screenScale = mFrameScale;
        settings.screenAspectRatio = mAspectRatio;
        settings.vpadEnabled = mVPadEnabled;
        settings.quickSaveEnabled = mQuickSaveEnabled;
        settings.quickLoadEnabled = mQuickLoadEnabled;
        settings.fastForwardEnabled = mFastForwardEnabled;
        settings.rects = mCurrentRects;
        settings.density = mDensity;
        LayoutPreferences.save(context, isLandscape(), mWidth, mHeight, settings);
        //
        //  save layout dependent settings
        //
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The pad size is written to the default shared preferences as a string, and only for the
        // current orientation.
        if (isLandscape()) {
            prefs.edit().putString(context.getString(PREF_VPAD_SIZE_LANDSCAPE), "" + mPadSizeLandscape).commit();
        }
        else {
            prefs.edit().putString(context.getString(PREF_VPAD_SIZE_PORTRAIT), "" + mPadSizePortrait).commit();
        }
    }

    public void loadLayout(Context context) {
        LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
        settings.rects = mCurrentRects;
        LayoutPreferences.load(context, isLandscape(), mWidth, mHeight, settings);
        mFrameScale = (settings.screenScale == INVALID_SCALE)?mFrameScale:settings.screenScale;
        // Saved toggles replace the current ones; when nothing is stored, LayoutPreferences
        // supplies the result of EnvironmentMan.isExistTouchScreen instead.
        mVPadEnabled = settings.vpadEnabled;
        mQuickSaveEnabled = settings.quickSaveEnabled;
        mQuickLoadEnabled = settings.quickLoadEnabled;
        mFastForwardEnabled = settings.fastForwardEnabled;
        if (mRestrictionEnabled) {
            mQuickSaveEnabled = false;
            mQuickLoadEnabled = false;
            mFastForwardEnabled = false;
        }
        //
        //  calculate zoom rate
        //
        Point displaySize = getDisplaySize();
        float zoomRate = 1.0f;
        boolean doZoom = true;
        int width = settings.width;
        int height = settings.height;
        // Zoom is skipped when nothing was saved (display size 0) or when the saved display has
        // the same pixel area, which also covers a rotated display such as 1080x1920 against
        // 1920x1080.
        if (settings.displayWidth == 0 || settings.displayHeight == 0 || settings.displayWidth * settings.displayHeight == displaySize.x * displaySize.y) {
            doZoom = false;
        } else {
            // A stored density gives the ratio directly: saved at 3.0 and now at 2.0 gives about
            // 0.667. Without one, the larger axis ratio is used: saved 720x1280 and now 1080x2400
            // give 1.5 and 1.875, so 1.875.
            if (settings.density != 0.0f) {
                zoomRate = mDensity / settings.density;
            }
            else {
                float xRate = (float) displaySize.x / (float) settings.displayWidth;
                float yRate = (float) displaySize.y / (float) settings.displayHeight;
                zoomRate = xRate > yRate ? xRate : yRate;
            }
        }
        //
        //  apply zoom rate
        //
        if (doZoom) {
            // Each coordinate is truncated toward zero, so a left of 101 at rate 0.5 becomes 50;
            // the saved view size is scaled too, so that adjustButtonPositions compares values in
            // the same units.
            for (int id = 0; id < mCurrentRects.length; id++) {
                mCurrentRects[id].left = (int) (mCurrentRects[id].left * zoomRate);
                mCurrentRects[id].right = (int) (mCurrentRects[id].right * zoomRate);
                mCurrentRects[id].top = (int) (mCurrentRects[id].top * zoomRate);
                mCurrentRects[id].bottom = (int) (mCurrentRects[id].bottom * zoomRate);
            }
            width = (int) (width * zoomRate);
            height = (int) (height * zoomRate);
        }
        // Runs after the zoom, so the frame takes its centre from the saved layout and its size
        // from the current settings.
        updateGameFrame();
        //
        //  update custom A/B and Y/B buttons
        //
        updateAB();
        updateYB();
        //
        //  left/right and up/down
        //
        adjustButtonPositions(width, height);
    }

    private void updateGameFrame() {
        // scale -2 makes the game frame (item 9) fill the whole view
        if (mFrameScale == -2.0f) {
            mCurrentRects[9].left = 0;
            mCurrentRects[9].right = mWidth;
            mCurrentRects[9].top = 0;
            mCurrentRects[9].bottom = mHeight;
            return;
        }

        // Other scales keep the frame's centre and take only its size from getGameFrameSize; the
        // halving uses integer division, so a 301 pixel wide frame comes out 300 wide.
        Rect frameRect = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio, mLayoutFlags);
        int v = (mCurrentRects[9].left + mCurrentRects[9].right)/2;
        mCurrentRects[9].left = v - frameRect.width()/2;
        mCurrentRects[9].right = v + frameRect.width()/2;
        v = (mCurrentRects[9].top + mCurrentRects[9].bottom)/2;
        mCurrentRects[9].top = v - frameRect.height()/2;
        mCurrentRects[9].bottom = v + frameRect.height()/2;
    }

    /**
     * width and height are the saved view size after zoom. Each rect keeps its margin to the
     * nearer edge of the saved view, now measured from the same edge of the current view. Rects
     * whose two margins differ by under 2 pixels are recentred. Example: with a saved width of
     * 1000, a rect from 800 to 900 has 100 to its right, less than 800 to its left, so in a 1200
     * wide view it moves to 1000 to 1100.
     */
    private void adjustButtonPositions(int width, int height) {
        // Zero means no size was stored, so the loaded or default positions stay as they are.
        if (width == 0 || height == 0)
            return;
        for (int i = 0; i < mCurrentRects.length; i++) {
            int w = width - mCurrentRects[i].right;
            if (w < mCurrentRects[i].left) {
                int dw = mCurrentRects[i].width();
                mCurrentRects[i].right = mWidth - w;
                mCurrentRects[i].left = mWidth - w - dw;
            }
            else if (Math.abs(w - mCurrentRects[i].left) < 2) {
                w = mCurrentRects[i].width();
                mCurrentRects[i].left = (mWidth - w)/2;
                mCurrentRects[i].right = mCurrentRects[i].left + w;
            }
            // Vertical placement follows the same rule, using the top and bottom margins.
            int h = height - mCurrentRects[i].bottom;
            if (h < mCurrentRects[i].top) {
                int dh = mCurrentRects[i].height();
                mCurrentRects[i].bottom = mHeight - h;
                mCurrentRects[i].top = mHeight - h - dh;
            }
            else if (Math.abs(h - mCurrentRects[i].top) < 2) {
                h = mCurrentRects[i].height();
                mCurrentRects[i].top = (mHeight - h)/2;
                mCurrentRects[i].bottom = mCurrentRects[i].top + h;
            }
        }
    }
    /**
     * getRealSize reports the full display, including areas taken by system bars, so it can differ
     * from the view size.
     */
    private Point getDisplaySize() {
        Point point = new Point(0, 0);
        mWindowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

}

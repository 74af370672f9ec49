/*
 * Draws the game screen and the on-screen pad, and turns touches into key bits. The emulation
 * thread writes each frame into the direct texture buffer and calls requestDrawFrame, which
 * converts it into mScreen under mScreenLock; onDraw then scales mScreen into the layout's item 9.
 * onTouchEvent rebuilds the touch keys from all pointers on every event, and getKeyState merges
 * them with toggled L/R and the turbo phase once a frame. setInitialParams must come before
 * drawing or touches.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.activity.GameActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.utils.PreferencesMan;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The game screen: the core's picture in the layout's screen rect and the on-screen pad over it.
 * Touches on the pad become key bits; the menu, quick save, quick load and fast-forward buttons
 * send their messages to the game's handler.
 */
public class EmuView extends View {
    public static final int PREF_FILTER = R.string.pref_key_graphics_filter;
    public static final boolean DEF_FILTER = true;

    // Items of EmuLayout: key bits of pad 1, or handler messages
    private static final int[] ITEM_KEYS = {
            0, 0x1, 0x2, 0x8, 0x4, 0x100, 0x200, 0x3, 0, 0, 0, 0, 0, 0x400, 0x800, 0x802
    };
    /**
     * Non-zero only for buttons that send a handler message instead of a key: menu, quick save,
     * quick load and fast-forward.
     */
    private static final int[] ITEM_MESSAGES = {
            0, 0, 0, 0, 0, 0, 0, 0, 104, 0, 101, 102, 103, 0, 0, 0
    };
    /**
     * Normal and pressed images of each item; a 0 pressed image reuses the normal one, and null
     * items are drawn as circles.
     */
    private static final int[][] ITEM_BITMAPS = {
            {R.drawable.game_dpad, R.drawable.game_dpad2}, {R.drawable.game_a_button, R.drawable.game_a_button2},
            {R.drawable.game_b_button, R.drawable.game_b_button2}, {R.drawable.game_start, R.drawable.game_start2},
            {R.drawable.game_select, R.drawable.game_select2}, {R.drawable.game_l_button, R.drawable.game_l_button2},
            {R.drawable.game_r_button, R.drawable.game_r_button2}, null, {R.drawable.game_menu, R.drawable.game_menu2},
            null, {R.drawable.game_save_button, 0}, {R.drawable.game_load_button, 0}, {R.drawable.game_ff_button, 0},
            {R.drawable.game_x_button, R.drawable.game_x_button2}, {R.drawable.game_y_button, R.drawable.game_y_button2}, null,
    };
    /**
     * The L and R bits, which become toggles when toggle mode is on.
     */
    private static final int KEY_LR = 0x300;
    private static final int TURBO_FRAMES = 3;

    private Handler mHandler;
    private EmuLayout mLayout;

    /**
     * Two bytes a pixel in native order; the core writes it and convertTexBufToBitmap reads it.
     */
    private ByteBuffer mTexBuf = null;
    private Bitmap mScreen = null;
    /**
     * Guards mTexBuf and mScreen, used by both the emulation thread and the UI thread.
     */
    private final Object mScreenLock = new Object();
    private final Bitmap[][] mPadBitmaps = new Bitmap[16][];
    private final Paint mScreenPaint = new Paint();
    private final Paint mPadPaint = new Paint();

    /**
     * Read each frame on the emulation thread, hence volatile.
     */
    private volatile int mTouchKeys = 0;
    private volatile int mToggleKeys = 0;
    private volatile int mTurbo = 0;
    private int mTurboCount = 0;
    /**
     * Item under each pointer id, -1 for none; pointer ids of 10 and over are not tracked.
     */
    private final int[] mPointerItems = new int[10];
    private boolean mToggleLR = false;
    private boolean mPad2 = false;
    private boolean mVPadEnabled = true;
    private float mSpeed = 1.0f;
    private int mVibrateLength = 0;

    public EmuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPadPaint.setAlpha(160);
    }

    public void setInitialParams(GameActivity activity, FrameLayout frame, Handler handler, EmuLayout layout) {
        mHandler = handler;
        mLayout = layout;
    }

    public static void setDefaultPreferences(Context context) {
        PreferencesMan.setDefBoolean(context, PREF_FILTER, DEF_FILTER);
    }

    public void init(Context context) {
        mScreenPaint.setFilterBitmap(PreferencesMan.getBoolean(context, PREF_FILTER, DEF_FILTER));
        mVibrateLength = PreferencesMan.getInt(context, EmuVirtualPad.PREF_VIBRATE_LENGTH, EmuVirtualPad.DEF_VIBRATE_LENGTH);
        int width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
        int height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
        synchronized (mScreenLock) {
            // the buffer outlives uninit, so the last picture can still be taken while stopped
            if (mScreen == null || mScreen.getWidth() != width || mScreen.getHeight() != height) {
                // For example a 240 by 160 picture takes 240 × 160 × 2 = 76,800 bytes.
                mTexBuf = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder());
                mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        for (int i = 0; i < ITEM_BITMAPS.length; i++) {
            // Pad images are decoded once and kept across later init calls.
            if (ITEM_BITMAPS[i] == null || mPadBitmaps[i] != null) continue;
            mPadBitmaps[i] = new Bitmap[2];
            for (int j = 0; j < 2; j++) {
                int id = ITEM_BITMAPS[i][j] != 0 ? ITEM_BITMAPS[i][j] : ITEM_BITMAPS[i][0];
                mPadBitmaps[i][j] = BitmapFactory.decodeResource(getResources(), id, options);
            }
        }
    }

    public void uninit() {
        reset();
    }

    public void onPause() {
        reset();
    }

    public void onResume() {
        requestRender();
    }

    /** Releases every key: touches, toggled L/R and the turbo phase. */
    public void reset() {
        mTouchKeys = 0;
        mToggleKeys = 0;
        mTurboCount = 0;
        // Forgets every pointer's item as well as the keys.
        for (int i = 0; i < mPointerItems.length; i++) mPointerItems[i] = -1;
        postInvalidate();
    }

    public void requestRender() {
        postInvalidate();
    }

    public void updateLayout() {
        postInvalidate();
    }

    public ByteBuffer getTexBuf() {
        return mTexBuf;
    }

    /** Called on the emulation thread after the core drew into the texture buffer. */
    public void requestDrawFrame() {
        synchronized (mScreenLock) {
            // Held under the lock so onDraw never scales a half-converted picture.
            EmuEngine.convertTexBufToBitmap(mTexBuf, mScreen);
        }
        postInvalidate();
    }

    /** A new bitmap of the last picture; the caller recycles it. */
    public Bitmap createScreenBitmap() {
        synchronized (mScreenLock) {
            if (mTexBuf == null) return null;
            Bitmap bitmap = Bitmap.createBitmap(mScreen.getWidth(), mScreen.getHeight(), Bitmap.Config.ARGB_8888);
            // Returns null when nothing has been drawn yet or the conversion fails.
            return EmuEngine.convertTexBufToBitmap(mTexBuf, bitmap) ? bitmap : null;
        }
    }

    /** Read on the emulation thread once a frame. */
    public int getKeyState() {
        int keys = mTouchKeys | mToggleKeys;
        int turbo = mTurbo;
        // Same three-on, three-off turbo rhythm as the hardware pad: counts 3 to 5 clear the turbo
        // bits.
        if (turbo != 0 && (mTurboCount++ / TURBO_FRAMES) % 2 == 1) {
            keys &= ~turbo;
        }
        return keys;
    }

    public void setTurbo(int turbo) {
        mTurbo = turbo;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        postInvalidate();
    }

    public void setVPadEnabled(boolean enabled) {
        mVPadEnabled = enabled;
        reset();
    }

    public void setEnableToggleLR(boolean enable) {
        mToggleLR = enable;
        mToggleKeys = 0;
    }

    public void setPad2Enabled(boolean enable) {
        mPad2 = enable;
        reset();
    }

    public Rect getMenuButton() {
        return mLayout.getItemRect(8);
    }

    // The pad's items stay hidden without the pad, except the buttons that are not keys
    private boolean isItemShown(int item) {
        Rect rect = mLayout.getItemRect(item);
        if (rect == null || rect.isEmpty() || !mLayout.isItemEnabled(item)) return false;
        // With the pad off only the message buttons stay visible.
        return mVPadEnabled || ITEM_MESSAGES[item] != 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mHandler != null) {
            // Only once setInitialParams has given the handler; the game then recomputes its
            // layout for the new size.
            mHandler.sendEmptyMessage(GameActivity.HANDLER_NEED_UPDATE_SIZE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (mLayout == null) return;
        Rect screen = mLayout.getItemRect(9);
        synchronized (mScreenLock) {
            if (mScreen != null && screen != null && !screen.isEmpty()) {
                canvas.drawBitmap(mScreen, null, screen, mScreenPaint);
            }
        }
        int keys = mTouchKeys | mToggleKeys;
        for (int i = 0; i < 16; i++) {
            // Item 9 is the screen itself, drawn above.
            if (i == 9 || !isItemShown(i)) continue;
            Rect rect = mLayout.getItemRect(i);
            // Items with no image, such as A+B and Y+B, are drawn as a translucent circle as wide
            // as their rect.
            if (mPadBitmaps[i] == null) {
                canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f, mPadPaint);
                continue;
            }
            int bits = ITEM_KEYS[i] << (mPad2 ? 12 : 0);
            // The d-pad looks pressed when any of its four direction bits (0xf0) is held. A
            // combined button needs all of its bits: A+B (0x3) only when both A and B are held.
            // Fast-forward looks pressed while the speed is not 1.
            boolean pressed = (i == 0) ? (keys & (0xf0 << (mPad2 ? 12 : 0))) != 0
                    : (bits != 0 && (keys & bits) == bits) || (i == 12 && mSpeed != 1.0f);
            canvas.drawBitmap(mPadBitmaps[i][pressed ? 1 : 0], null, rect, mPadPaint);
        }
    }

    // The item under a point: the topmost key or button, or -1
    private int findItem(float x, float y) {
        // Searches from the highest item down, so the half-size A+B and Y+B buttons, which overlap
        // A, B and Y, win over them.
        for (int i = 15; i >= 0; i--) {
            if (i == 9 || !isItemShown(i)) continue;
            if (mLayout.getItemRect(i).contains((int) x, (int) y)) return i;
        }
        return -1;
    }

    // Up, down, left and right bits of a point on the d-pad, eight ways around its centre
    private int getDPadKeys(Rect rect, float x, float y) {
        float dx = x - rect.exactCenterX();
        float dy = y - rect.exactCenterY();
        // Touches within a tenth of the pad's width from its centre press nothing.
        float dead = rect.width() * 0.1f;
        int keys = 0;
        // Each axis counts when it is past the dead zone and at least 0.4 times the other. On a
        // 100-pixel pad centred at (50, 50), a touch at (80, 60) gives dx 30, dy 10: only right
        // (0x80). At (80, 80) both axes count, giving down and right, 0xA0.
        if (Math.abs(dy) > dead && Math.abs(dy) > Math.abs(dx) * 0.4f) keys |= dy < 0 ? 0x10 : 0x20;
        if (Math.abs(dx) > dead && Math.abs(dx) > Math.abs(dy) * 0.4f) keys |= dx < 0 ? 0x40 : 0x80;
        return keys;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int keys = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            // Pointers whose id is beyond the array are ignored.
            if (id >= mPointerItems.length) continue;
            // The pointer that lifts, or every pointer on cancel, is counted as pressing nothing.
            boolean up = action == MotionEvent.ACTION_CANCEL
                    || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == index);
            boolean down = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && i == index;
            int item = up ? -1 : findItem(event.getX(i), event.getY(i));
            if (down && item >= 0) {
                onItemDown(item);
            }
            mPointerItems[id] = item;
            if (item == 0) {
                keys |= getDPadKeys(mLayout.getItemRect(0), event.getX(i), event.getY(i));
            } else if (item > 0 && !(mToggleLR && (ITEM_KEYS[item] & KEY_LR) != 0)) {
                keys |= ITEM_KEYS[item];
            }
        }
        // Pad 2 keys are the same bits moved 12 places up, as for the hardware pad.
        keys <<= mPad2 ? 12 : 0;
        // Vibrates only when a bit not held before is now pressed, not on releases or moves within
        // a button.
        if ((keys & ~mTouchKeys) != 0 && mVibrateLength > 0) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(mVibrateLength);
        }
        mTouchKeys = keys;
        invalidate();
        return true;
    }

    private void onItemDown(int item) {
        if (ITEM_MESSAGES[item] != 0) {
            mHandler.sendEmptyMessage(ITEM_MESSAGES[item]);
        } else if (mToggleLR && (ITEM_KEYS[item] & KEY_LR) != 0) {
            // XOR makes each tap flip L or R: the first tap holds it, the next releases it.
            mToggleKeys ^= ITEM_KEYS[item] << (mPad2 ? 12 : 0);
        }
    }
}

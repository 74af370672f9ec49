/*
 * Turns hardware key events, from Android key events or from MogaHelper callbacks, into key bits
 * the emulation thread reads. Each event goes through onKey, which takes the first enabled profile
 * matching the device and its button for the key code. getKeyState then combines the held bits
 * with the turbo phase. init must run before keys map to anything, and reset, called by init,
 * uninit and onPause, releases every held key.
 */
package com.dormevex.emulation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.MogaHelper;

/**
 * Hardware keys of the enabled controller profiles. A key of a profile's button is consumed: it
 * presses that button's key bit (moved to pad 2 for player 2), or sends its message to the game.
 * Any such press also asks the game to hide the on-screen pad (message 200).
 */
public class EmuKeyPad implements MogaHelper.Callback {
    /**
     * Turbo bits are held for three frames, then released for three.
     */
    private static final int TURBO_FRAMES = 3;

    private final Handler mHandler;
    private final MogaHelper mMoga = new MogaHelper();
    private GamePadDevice[] mDevices = new GamePadDevice[0];
    /**
     * Written by key events on the UI thread and read by the emulation thread, hence volatile.
     */
    private volatile int mKeys = 0;
    private volatile int mTurbo = 0;
    private int mTurboCount = 0;

    public EmuKeyPad(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public void init(Context context) {
        mDevices = GamePadDevice.loadPreferences(context);
        mMoga.init(context, this);
        reset();
    }

    public void uninit() {
        mMoga.uninit();
        mDevices = new GamePadDevice[0];
        reset();
    }

    public void onDestroy() {
        uninit();
    }

    public void onPause() {
        mMoga.onPause();
        reset();
    }

    public void onResume() {
        mMoga.onResume();
    }

    public void reset() {
        mKeys = 0;
        mTurboCount = 0;
    }

    public void setTurbo(int turbo) {
        mTurbo = turbo;
    }

    /** Read on the emulation thread once a frame. */
    public int getKeyState() {
        int keys = mKeys;
        // The count splits frames into groups of three: counts 0 to 2 give phase 0 and keep the
        // turbo bits, counts 3 to 5 give phase 1 and clear them.
        if (mTurbo != 0 && (mTurboCount++ / TURBO_FRAMES) % 2 == 1) {
            keys &= ~mTurbo;
        }
        return keys;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKey(false, GamePadDevice.getInputDeviceName(event.getDeviceId()),
                GamePadDevice.getInputDeviceDescriptor(event.getDeviceId()), keyCode, true, event.getRepeatCount() == 0);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKey(false, GamePadDevice.getInputDeviceName(event.getDeviceId()),
                GamePadDevice.getInputDeviceDescriptor(event.getDeviceId()), keyCode, false, false);
    }

    @Override
    public void onMogaKeyDown(int keyCodePlus, String deviceName, int keyCode) {
        onKey(true, deviceName, "", keyCode, true, true);
    }

    @Override
    public void onMogaKeyUp(int keyCodePlus, String deviceName, int keyCode) {
        onKey(true, deviceName, "", keyCode, false, false);
    }

    private boolean onKey(boolean moga, String deviceName, String descriptor, int keyCode, boolean down, boolean first) {
        for (GamePadDevice device : mDevices) {
            if (!device.isDevice(moga, deviceName, descriptor)) continue;
            for (GamePadDevice.Button button : device.getButtons()) {
                if (button.keyCode != keyCode) continue;
                // Only on the first down, so a held key's repeats send no further messages.
                if (down && first) mHandler.sendEmptyMessage(200);
                if (button.message != 0) {
                    if (down && first) mHandler.sendEmptyMessage(button.message);
                } else {
                    // Player 2's bits sit 12 places higher: a keyBit of 0x1 becomes 0x1000.
                    int bit = button.keyBit << (device.getPlayer() == 2 ? 12 : 0);
                    mKeys = down ? (mKeys | bit) : (mKeys & ~bit);
                }
                // Returning true consumes the key even for a message button; false leaves an
                // unmatched key to the activity.
                return true;
            }
        }
        return false;
    }
}

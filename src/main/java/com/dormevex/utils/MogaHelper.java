/*
 * Connects to the MOGA controller in init and delivers its key events to one callback through a
 * Handler on the main looper. The owner must pass on its pause and resume; before init or after
 * uninit these calls do nothing, since the controller is null then.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.moga.controller.MogaController;

/**
 * Forwards the keys of a MOGA controller on the main thread. keyCodePlus is the key code moved
 * past the range of ordinary key codes, so both kinds can share one table.
 */
public class MogaHelper implements MogaController.Listener {
    /**
     * For example, MOGA key code 96 is passed on as 96 + 0x10000 = 65632.
     */
    public static final int KEYCODE_PLUS = 0x10000;

    public interface Callback {
        void onMogaKeyDown(int keyCodePlus, String deviceName, int keyCode);
        void onMogaKeyUp(int keyCodePlus, String deviceName, int keyCode);
    }

    private MogaController mController = null;
    private Callback mCallback = null;

    public MogaHelper() {
    }

    public void init(Context context, Callback callback) {
        mCallback = callback;
        mController = MogaController.getInstance(context);
        mController.init();
        mController.setListener(this, new Handler(Looper.getMainLooper()));
    }

    public void uninit() {
        if (mController != null) {
            mController.exit();
            mController = null;
        }
    }

    public void onPause() {
        if (mController != null) mController.onPause();
    }

    public void onResume() {
        if (mController != null) mController.onResume();
    }

    @Override
    public void onKeyEvent(String deviceName, int action, int keyCode) {
        if (mCallback == null) return;
        if (action == MogaController.ACTION_DOWN) {
            mCallback.onMogaKeyDown(keyCode + KEYCODE_PLUS, deviceName, keyCode);
        } else {
            mCallback.onMogaKeyUp(keyCode + KEYCODE_PLUS, deviceName, keyCode);
        }
    }
}

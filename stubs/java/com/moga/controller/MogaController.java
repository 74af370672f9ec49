// Stand-in for the MOGA controller that utils/MogaHelper talks to (a device with its maker's
// SDK, not served). No controller is attached; tests press its keys through sendKeyEvent, which
// reaches every controller that was initialised and is not paused. An action other than
// ACTION_DOWN is a release.
package com.moga.controller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class MogaController {
    public static final int ACTION_DOWN = 0;

    public interface Listener {
        void onKeyEvent(String deviceName, int action, int keyCode);
    }

    private static final List<MogaController> sLive = new ArrayList<>();
    private Listener mListener;
    private Handler mHandler;
    private volatile boolean mPaused = false;

    private MogaController() {
    }

    public static MogaController getInstance(Context context) {
        return new MogaController();
    }

    public boolean init() {
        synchronized (sLive) {
            sLive.add(this);
        }
        return true;
    }

    public void setListener(Listener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public void exit() {
        synchronized (sLive) {
            sLive.remove(this);
        }
        mListener = null;
    }

    public static void sendKeyEvent(final String deviceName, final int action, final int keyCode) {
        synchronized (sLive) {
            for (MogaController controller : sLive) {
                final Listener listener = controller.mListener;
                if (listener != null && !controller.mPaused) {
                    controller.mHandler.post(() -> listener.onKeyEvent(deviceName, action, keyCode));
                }
            }
        }
    }
}

package com.dormevex.emulation;

/**
 * The emulation loop: onEmuThreadStart, then emulateFrame until it returns false or stop is
 * asked, then onEmuThreadExit. Each start runs a new thread.
 */
public class EmuThread {
    public interface Callback {
        void onEmuThreadStart();
        void onEmuThreadExit();
        boolean emulateFrame();
    }

    private final Callback mCallback;
    private Thread mThread = null;
    private volatile boolean mStopRequested = false;

    public EmuThread(Callback callback) {
        mCallback = callback;
    }

    public synchronized void start() {
        if (isStarted()) return;
        mStopRequested = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mCallback.onEmuThreadStart();
                while (!mStopRequested && mCallback.emulateFrame()) {
                }
                mCallback.onEmuThreadExit();
            }
        }, "EmuThread");
        mThread.start();
    }

    /** Blocks until the loop has exited. */
    public synchronized void stop() {
        if (mThread == null) return;
        mStopRequested = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    /** True from start until stop, even after the loop ended by itself. */
    public boolean isStarted() {
        return mThread != null;
    }

    public boolean isAlive() {
        Thread thread = mThread;
        return thread != null && thread.isAlive();
    }
}

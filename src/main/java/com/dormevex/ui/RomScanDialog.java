/*
 * Runs the scan with a main-looper Handler, so every progress message from the worker reaches
 * onScanMessage on the main thread, where the dialog text is updated. The dialog's cancel button
 * only sets flags; the dialog itself closes when the worker's finished message is handled. To tell
 * whether anything changed, the set of stored ROM paths over all supported types is read before
 * and after the lists are saved.
 */
package com.dormevex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.RomScanRunnable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A progress dialog over a RomScanRunnable on its own thread. A finished scan replaces the stored
 * ROM lists; a stopped one keeps them. The listener hears of the end exactly once either way,
 * with whether the lists changed and how many ROMs they hold.
 */
public class RomScanDialog {
    public interface OnFinishScanListener {
        void onFinishScan(boolean changed, int numRom);
    }

    private final Activity mActivity;
    private final OnFinishScanListener mListener;
    private ProgressDialog mDialog;
    private RomScanRunnable mRunnable;
    /**
     * Set by stop; when the finished message arrives, it keeps the scan's results from being
     * saved.
     */
    private boolean mStopped = false;
    /**
     * Set by the first finished message; every message after it is ignored, including late
     * progress updates after the dialog is dismissed.
     */
    private boolean mFinished = false;

    private RomScanDialog(Activity activity, OnFinishScanListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The scan begins at once, and the returned object lets the caller call stop.
     */
    public static RomScanDialog start(Activity activity, FileEx[] dirs, OnFinishScanListener listener) {
        RomScanDialog scan = new RomScanDialog(activity, listener);
        scan.startScan(dirs);
        return scan;
    }

    private void startScan(FileEx[] dirs) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onScanMessage(msg.what);
            }
        };
        // The runnable gets the application context, while the dialog below needs the activity
        // itself.
        mRunnable = new RomScanRunnable(mActivity.getApplicationContext(), dirs, handler);

        mDialog = new ProgressDialog(mActivity);
        mDialog.setTitle(R.string.title_romlist_scan);
        mDialog.setMessage(mActivity.getString(R.string.title_romlist_scan));
        // Not cancelable, so back presses cannot close the dialog; it closes only through the
        // finished message, which also calls the listener.
        mDialog.setCancelable(false);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stop();
            }
        });
        mDialog.show();

        // The thread starts last, so mDialog and mRunnable are set before any message from it is
        // handled.
        new Thread(mRunnable).start();
    }

    /** The scan ends at its next check; the lists stay as they were. */
    public void stop() {
        mStopped = true;
        // mCancel is read by the worker thread; the dialog stays up until the finished message is
        // handled.
        mRunnable.mCancel = true;
    }

    private void onScanMessage(int what) {
        if (mFinished) return;
        switch (what) {
            case RomScanRunnable.HANDLER_ID_UPDATE_SEARCH_PATH:
            case RomScanRunnable.HANDLER_ID_UPDATE_COUNT:
                // Both progress kinds rebuild the same text from the runnable's current path and
                // total count at the time the message is handled.
                mDialog.setMessage(String.format(mActivity.getString(R.string.msg_format_romlist_scan),
                        mRunnable.mSearchPath, mRunnable.getTotalRomPathCount()));
                break;
            case RomScanRunnable.HANDLER_ID_SEARCH_ROM_FINISHED:
                mFinished = true;
                // When stopped, after is the same set as before, so changed is false; otherwise
                // the saved lists are read again, and for example 10 paths before and 12 after
                // report changed true and 12.
                Set<String> before = getStoredPaths();
                Set<String> after = before;
                if (!mStopped) {
                    mRunnable.saveRomListPreferences(mActivity);
                    after = getStoredPaths();
                }
                try {
                    // dismiss may throw once the activity's window is gone; the listener is still
                    // called after it.
                    mDialog.dismiss();
                } catch (Exception e) {
                    // the activity's window may already be gone
                }
                mListener.onFinishScan(!before.equals(after), after.size());
                break;
        }
    }

    private Set<String> getStoredPaths() {
        Set<String> paths = new HashSet<String>();
        for (int type : EmuEngine.ROM_TYPES) {
            if (!EmuEngine.isSupportedRomType(type)) continue;
            for (Map.Entry<FileEx, Integer> entry : RomListPreferences.loadRomList(mActivity, type).entrySet()) {
                paths.add(entry.getKey().getRawPath());
            }
        }
        return paths;
    }
}

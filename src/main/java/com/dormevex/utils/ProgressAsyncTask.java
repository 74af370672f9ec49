package com.dormevex.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * An AsyncTask that shows a progress dialog while onTask runs. After cancel, an onFinish that is
 * already posted does not reach the callback.
 */
public class ProgressAsyncTask extends AsyncTask {
    private final ProgressDialog mDialog;
    private volatile boolean mCanceled = false;

    public ProgressAsyncTask(Activity activity, Callback cb) {
        super(cb);
        mDialog = new ProgressDialog(activity);
        mDialog.setCancelable(false);
    }

    @Override
    public void start() {
        mDialog.show();
        super.start();
    }

    public void cancel() {
        mCanceled = true;
        interrupt();
        dismiss();
    }

    @Override
    protected void onFinish(Object result) {
        dismiss();
        if (!mCanceled) {
            super.onFinish(result);
        }
    }

    private void dismiss() {
        try {
            mDialog.dismiss();
        } catch (Exception e) {
            // the activity's window may already be gone
        }
    }
}

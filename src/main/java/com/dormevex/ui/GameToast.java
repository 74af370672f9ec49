/*
 * Shows a message in a view added at the top center of an activity's root FrameLayout and removes
 * it after a given number of milliseconds, like a toast drawn inside the window. The context must
 * be an Activity whose root view is a FrameLayout. cancel removes the view early and keeps the
 * timed removal from acting.
 */
package com.dormevex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevex.emu.R;

public class GameToast {
	/**
	 * Durations are milliseconds, passed straight to postDelayed.
	 */
	public static final int LENGTH_SHORT = 2000;
	public static final int LENGTH_LONG	 = 5000;

	private Context				mContext;
	private View				mRootView;
	private RelativeLayout		mLayout;
	private String				mMessage;
	private int					mDisplayTime;
	private boolean				mCanceled;

	public static GameToast makeText(Context context, String message, int duration) {
		return new GameToast(context, message, duration);
	}

	public GameToast(Context context, String message, int duration) {
		mContext = context;
		mMessage = message;
		mDisplayTime = duration;
	}

	public void show () {
		// Both casts assume the context is an Activity and the root view a FrameLayout; anything
		// else throws ClassCastException here or when the view is added.
		mRootView = ((Activity)mContext).findViewById(android.R.id.content).getRootView();
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		mLayout = (RelativeLayout)inflater.inflate(R.layout.game_toast, null);
		TextView labelView = (TextView)mLayout.findViewById(R.id.textMessage);
		labelView.setText(mMessage);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		((FrameLayout)mRootView).addView(mLayout, params);

		// new Handler() binds to the calling thread's looper, so show must run on a thread with a
		// looper, normally the main thread.
		Handler handler = new Handler();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Skips removal when cancel has already removed the view.
				if (mCanceled == false) {
					((ViewGroup)mRootView).removeView(mLayout);
				}
			}
		};
		handler.postDelayed(task, mDisplayTime);
	}

	public void cancel() {
		// Does nothing if show has not run yet, since both fields are still null.
		if (mRootView != null && mLayout != null) {
			mCanceled = true;
			((ViewGroup)mRootView).removeView(mLayout);
		}
	}
}

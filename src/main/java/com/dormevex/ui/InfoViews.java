/*
 * Adds a clock at the bottom left and a battery percentage at the bottom right of a given
 * FrameLayout, both in translucent gray text. The constructor only builds and places the views.
 * onCreate starts a clock refresh every five seconds on the main looper and registers for battery
 * broadcasts. onDestroy must get the same context, to unregister and cancel the pending refresh.
 * The battery text stays empty until a broadcast reports a present battery with a known status.
 */
package com.dormevex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.utils.EnvironmentMan;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews {
	/**
	 * Alpha 0xE0 is 224 of 255, about 88 percent opaque.
	 */
	private static final int COLOR_ALPHA	= 0xE0;
	private static final int COLOR_GRAY		= 0xC0;

	private TextView		mTextViewClock;
	private TextView		mTextViewBattery;
	private DateFormat		mTimeFormat = null;
	private Handler			mHandler;
	private int				mBatteryLevel = -1;

	public InfoViews(Context context, float density, FrameLayout layout) {
		// The time format follows the device's 12- or 24-hour setting.
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mTextViewClock = new TextView(context);
		mTextViewClock.setGravity(Gravity.LEFT);
		mTextViewClock.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		mTextViewBattery = new TextView(context);
		mTextViewBattery.setGravity(Gravity.RIGHT);
		mTextViewBattery.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		final boolean hasRoundCorner = EnvironmentMan.hasRoundedCornersDisplay(context);

		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.LEFT | Gravity.BOTTOM;
		if (hasRoundCorner) {
			// 16 dp converted to pixels, for example density 2.0 gives a 32 px inset, so the text
			// clears a rounded corner.
			params1.leftMargin = (int)(16 * density);
		}
		layout.addView(mTextViewClock, params1);

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		if (hasRoundCorner) {
			params2.rightMargin = (int)(16 * density);
		}
		layout.addView(mTextViewBattery, params2);
	}

	public void onCreate(Context context) {
		// Every message on this handler triggers updateTime, which posts the next message, so the
		// clock keeps itself going.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				updateTime();
			}
		};
		mTextViewClock.setText("");
		mTextViewBattery.setText("");
		updateTime();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so its last value reaches the receiver
		// right after registration and the percentage appears without waiting for a change.
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	public void onDestroy(Context context) {
		context.unregisterReceiver(mBroadcastReceiver);
		// A null token removes every pending message, which ends the clock loop.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void setVisibility(int visibility) {
		mTextViewClock.setVisibility(visibility);
		mTextViewBattery.setVisibility(visibility);
	}

	private void updateTime() {
		Date date = new Date();
		mTextViewClock.setText(mTimeFormat.format(date));
		// Each update schedules the next one 5000 ms later, until onDestroy clears the handler.
		mHandler.sendMessageDelayed(new Message(), 5000);
	}

	private void updateBatteryPercent() {
		// -1 means no valid reading has arrived yet.
		if (mBatteryLevel == -1) {
			return;
		}
		mTextViewBattery.setText(mBatteryLevel + "%");
	}

	// for battery
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
				// With no battery present, or an unknown status, the previous text is left as it
				// is.
				if (present == false) {
					return;
				}
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
					return;
				}

				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Converts to percent, for example level 37 with scale 50 gives 74; a missing
				// level with scale 100 gives -1, which updateBatteryPercent treats as no reading.
				mBatteryLevel = (int)(100f * level / scale);
				updateBatteryPercent();
			}
		}
	};
}

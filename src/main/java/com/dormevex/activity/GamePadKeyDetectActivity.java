/*
 * Waits for a single key press from a gamepad and returns it to the caller in a result intent,
 * along with the button position and device identity. Key presses arrive either as standard
 * KeyEvents through onKeyDown or through the MogaHelper callback. Both paths check the source
 * against the device the caller is mapping, using isSameDevice. A handler tick counts down from
 * CANCEL_SECONDS once a second and updates the message. When the count reaches zero, or the user
 * taps the message, the activity finishes without setting a result.
 */
package com.dormevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.MogaHelper;

public class GamePadKeyDetectActivity extends BaseActivity implements MogaHelper.Callback {

	/**
	 * Extra keys used both in the launching intent and in the result intent sent back.
	 */
	public static final String INTENT_POSITION = "Position";
	public static final String INTENT_DEVICENAME = "DeviceName";
	public static final String INTENT_MOGA = "Moga";
	public static final String INTENT_KEYCODE = "KeyCode";
	public static final String INTENT_DESCRIPTOR = "Descriptor";

	/**
	 * Seconds before detection gives up and finishes.
	 */
	private static final int CANCEL_SECONDS = 15;

	public static final int MOGA_UNKNOWN = 0;
	public static final int MOGA_TRUE = 1;
	public static final int MOGA_FALSE = -1;

	private TextView mTextViewMsg = null;

	/**
	 * Bound to the main looper, so tick runnables run on the UI thread and can update the text
	 * view directly.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRemainSecond = CANCEL_SECONDS;
	private String mDeviceName = "";
	/**
	 * -1 when the caller gave no position; it is passed back unchanged.
	 */
	private int mPosition = -1;
	private boolean mMoga = false;
	private MogaHelper mMogaHelper = new MogaHelper();
	private String mDeviceDescriptor = "";


	/***********************************************************************
	 * Override method: Activity
	 ***********************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_keydetect);

		// Registers this activity as the Moga callback; onDestroy calls uninit to pair with it.
		mMogaHelper.init(this, this);

		mDeviceName = getIntent().getStringExtra(INTENT_DEVICENAME);
		if(mDeviceName == null)
			mDeviceName = "";
		mPosition = getIntent().getIntExtra(INTENT_POSITION, -1);
		mMoga = getIntent().getBooleanExtra(INTENT_MOGA, false);
		mDeviceDescriptor = getIntent().getStringExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR);

		mTextViewMsg = (TextView)findViewById(R.id.textView_gamepad_keydetect_msg);

		updateMessage();
		// The first tick fires one second after creation.
		updateTimer();

		// Finishing here without setResult returns a cancelled result with no data to the caller.
		findViewById(R.id.textView_gamepad_keydetect_msg).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending tick so the countdown cannot call finish or touch views after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		mMogaHelper.uninit();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMogaHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMogaHelper.onResume();
	}


	private void updateMessage() {
		// The format string receives the remaining seconds as its argument.
		String msg = String.format(getString(R.string.msg_gamepad_keydetect), mRemainSecond);
		mTextViewMsg.setText(msg);
	}

	/**
	 * Each tick reschedules the next. Starting at 15, the fifteenth tick brings the count to 0 and
	 * finishes the activity.
	 */
	private void updateTimer() {
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mRemainSecond--;
				updateMessage();
				if(mRemainSecond <= 0)
					finish();
				else
					updateTimer();
			}
		}, 1000);
	}


	/***********************************************************************
	 * Key detection
	 ***********************************************************************/

	boolean isSameDevice(boolean moga, String deviceName, String descriptor) {

		// An empty stored name and descriptor means a new device, so any source is accepted.
		// Otherwise the Moga flag must match. Descriptors are compared when both are non-empty,
		// then names when both are non-empty, and anything else is rejected. For example, a stored
		// descriptor with an event descriptor of "" falls through to comparing names.
		if(mDeviceName.isEmpty() && mDeviceDescriptor.isEmpty())
			return true;
		else if(mMoga != moga)
			return false;
		else {
			if(!mDeviceDescriptor.isEmpty() && !descriptor.isEmpty()) {
				return mDeviceDescriptor.equals(descriptor);
			} else if(!mDeviceName.isEmpty() && !deviceName.isEmpty()) {
				return mDeviceName.equals(deviceName);
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// System keys keep their default handling and are never captured as mappings.
		switch(keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
			return super.onKeyDown(keyCode, event);
		}

		String deviceName = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String descriptor = GamePadDevice.getInputDeviceDescriptor(event.getDeviceId());
		// Events whose device has neither a name nor a descriptor are consumed without being
		// recorded.
		if(deviceName.isEmpty() && descriptor.isEmpty()) {
			// Skip record
			return true;
		}

		// This path handles only standard key events, so the Moga flag passed is false.
		if(isSameDevice(false, deviceName, descriptor) == false) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return true;
		}

		// The position is echoed back so the caller knows which button row receives the key code.
		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, false);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, descriptor);
		setResult(RESULT_OK, intent);
		finish();

		return true;
	}

	@Override
	public void onMogaKeyDown(int keyCodePlus, String deviceName, int keyCode) {

		// Moga events carry no descriptor, so only the name comparison in isSameDevice can match.
		if(isSameDevice(true, deviceName, "") == false) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, true);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, "");
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * Detection acts on key down only; key up is ignored.
	 */
	@Override
	public void onMogaKeyUp(int keyCodePlus, String deviceName, int keyCode) {
	}

}

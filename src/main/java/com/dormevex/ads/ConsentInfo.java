/*
 * Wraps the consent state of the User Messaging Platform. Requests read the current status through
 * isPersonalizedAd. showAdConsentForm runs the full flow behind a progress dialog: it refreshes
 * the status, loads and shows the form only when the status is REQUIRED, then dismisses the
 * dialog, which fires the caller's listener. A form error is kept so that the next
 * isAdConsentRequired check reports false once instead of prompting again right away.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentInfo {
	/**
	 * Exactly one of these answers a request that requestConsentInfoUpdate accepted.
	 */
	public interface ConsentInfoListener {
		void onConsentInfoUpdated();

		void onConsentInfoUseAdFree();

		void onConsentInfoFailed();
	}

	Handler mHandler = null;
	ConsentInformation mConsentInfoInst = null;
	Context mContext;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Error code from the last consent flow, 0 when there was none; isAdConsentRequired reads and
	 * clears it.
	 */
	private int mLastError = 0;

	ConsentInfo(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());

		// ConsentInformationを使用したIDFAの許可の設定
		mConsentInfoInst = UserMessagingPlatform.getConsentInformation(context);
	}

	public boolean isPersonalizedAd() {
		// 個人を識別しない広告の表示
		// 応答を自引数として普通の静的な広告、すなわちuser-neutral advertisingをリクエストする
		boolean personalizedAd = true;

		int consentInfoStatus = mConsentInfoInst.getConsentStatus();
		// UNKNOWN and REQUIRED mean consent is not settled, so requests ask for non-personalized
		// ads; OBTAINED and NOT_REQUIRED allow personalized ones.
		if (consentInfoStatus == ConsentInformation.ConsentStatus.UNKNOWN ||
						consentInfoStatus == ConsentInformation.ConsentStatus.REQUIRED)
			personalizedAd = false;
		else
			personalizedAd = true;

		return personalizedAd;
	}

	/**
	 * Ads may be requested: consent was given or is not needed.
	 */
	public boolean isAdConsented() {
		int status = mConsentInfoInst.getConsentStatus();
		return status == ConsentInformation.ConsentStatus.OBTAINED ||
						status == ConsentInformation.ConsentStatus.NOT_REQUIRED;
	}

	/**
	 * Updates the consent state for the activity this was made with. Returns false, with no
	 * callback to follow, when there is no activity to ask from.
	 */
	public boolean requestConsentInfoUpdate(final ConsentInfoListener listener) {
		// The platform needs an activity to ask from; an object made from an application context
		// always takes this path.
		if (!(mContext instanceof Activity))
			return false;

		ConsentRequestParameters params = new ConsentRequestParameters
						.Builder()
						.setTagForUnderAgeOfConsent(false)
						.setConsentDebugSettings(new ConsentDebugSettings.Builder(mContext).build())
						.build();
		// Success and failure each forward to one listener method; the failure detail is not
		// passed on.
		mConsentInfoInst.requestConsentInfoUpdate((Activity) mContext, params,
						new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
							@Override
							public void onConsentInfoUpdateSuccess() {
								listener.onConsentInfoUpdated();
							}
						},
						new ConsentInformation.OnConsentInfoUpdateFailureListener() {
							@Override
							public void onConsentInfoUpdateFailure(FormError formError) {
								listener.onConsentInfoFailed();
							}
						});
		return true;
	}

	public void destroy() {
		// Drops pending dismiss posts so none run after teardown, then closes the dialog directly.
		mHandler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = null;
	}

	public boolean isAdConsentRequired() {
		if (!AdPreferences.getAdsEnabled(mContext))
			return false;

		// A recorded error suppresses exactly one prompt: it is cleared here, so the next call
		// goes back to reading the status.
		if (mLastError != 0) {
			mLastError = 0;
			return false;
		}

		int consentInfoStatus = mConsentInfoInst.getConsentStatus();
		return consentInfoStatus == ConsentInformation.ConsentStatus.UNKNOWN ||
						consentInfoStatus == ConsentInformation.ConsentStatus.REQUIRED;
	}

	public void showAdConsentForm(Activity activity, DialogInterface.OnDismissListener listener) {
		requestConsentInfoUpdate(activity, listener);
	}

	private void showProgressDialog(Activity activity, DialogInterface.OnDismissListener listener) {
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getString(R.string.msg_game_loading_ads));
		mProgressDialog.setCancelable(false);
		if (listener != null)
			mProgressDialog.setOnDismissListener(listener);
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Dismissal is posted to the main looper so it runs on the UI thread whatever thread
			// calls this; destroy removes a post that is still pending.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			});
		}
	}

	private void requestConsentInfoUpdate(final Activity activity, final DialogInterface.OnDismissListener listener) {
		// With ads disabled, no dialog is shown, so the caller's dismiss listener is never called.
		if (!AdPreferences.getAdsEnabled(mContext))
			return;

		showProgressDialog(activity, listener);

		ConsentDebugSettings.Builder builder = new ConsentDebugSettings.Builder(mContext);
		ConsentRequestParameters params = new ConsentRequestParameters
						.Builder()
						.setTagForUnderAgeOfConsent(false)
						.setConsentDebugSettings(builder.build())
						.build();

		mConsentInfoInst.requestConsentInfoUpdate(
						activity,
						params,
						new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
							@Override
							public void onConsentInfoUpdateSuccess() {
								int status = mConsentInfoInst.getConsentStatus();
								// Only REQUIRED leads to the form; any other status ends the flow
								// with the dialog dismissed.
								if (status == ConsentInformation.ConsentStatus.REQUIRED) {
									// ConsentForm 情報のロード
									loadConsentForm(activity);
								} else {
									dismissProgressDialog();
								}
							}
						},
						new ConsentInformation.OnConsentInfoUpdateFailureListener() {
							@Override
							public void onConsentInfoUpdateFailure(FormError formError) {
								// A null error is stored as 0, which isAdConsentRequired treats as
								// no error.
								mLastError = formError == null ? 0 : formError.getErrorCode();
								dismissProgressDialog();
							}
						});
	}

	// ConsentFormのロード
	private void loadConsentForm(final Activity activity) {
		UserMessagingPlatform.loadConsentForm(
						activity,
						new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
							@Override
							public void onConsentFormLoadSuccess(ConsentForm consentForm) {
								showConsentForm(activity, consentForm);
							}
						},
						new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
							@Override
							public void onConsentFormLoadFailure(FormError formError) {
								mLastError = formError == null ? 0 : formError.getErrorCode();
								dismissProgressDialog();
							}
						});
	}

	// ConsentFormの表示
	private void showConsentForm(Activity activity, ConsentForm consentForm) {
		consentForm.show(activity,
						new ConsentForm.OnConsentFormDismissedListener() {
							@Override
							public void onConsentFormDismissed(FormError formError) {
								// Dismissal ends the flow; a non-null error here is recorded the
								// same way as a load failure.
								mLastError = formError == null ? 0 : formError.getErrorCode();
								dismissProgressDialog();
							}
						});
	}
}

/*
 * Loads one full-screen ad at a time and shows it on request. A load is skipped while one is in
 * flight or while an ad is already held. The busy flag clears in the overridden load callbacks,
 * and showing drops the held ad so the next load can fetch another. Showing can be delayed behind
 * a progress dialog for 1.5 s.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialAds extends BaseAd {
	private InterstitialAd mInterstitialAd;
	private String mAdUnitId;
	private boolean mBusy = false;
	private ProgressDialog mProgressDialog = null;
	private Handler mHandler;

	public InterstitialAds(Activity activity, Listener listener, String adUnitId, ConsentInfo consentInfo) {
		super(activity, listener, consentInfo);
		mInterstitialAd = null;
		mAdUnitId = adUnitId;
		mHandler = new Handler(Looper.getMainLooper());

		// One progress dialog is reused for every show. Only dismissDialog closes it: when the delay
		// ends, and from onPause through AdUtils.
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getString(R.string.msg_game_loading_ads));
		mProgressDialog.setCancelable(false);
	}

	@Override
	protected void loadInternal() {
		if (mBusy)
			return;
		if (mAdUnitId == null)
			return;
		if (mInterstitialAd != null)
			return;

		AdRequest adRequest = getAdRequest();
		if (adRequest == null)
			return;

		InterstitialAd.load(mActivity, mAdUnitId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				// The mInterstitialAd reference will be null until
				// an ad is loaded.
				super.onAdLoaded(interstitialAd);

				mInterstitialAd = interstitialAd;

				// Calls the BaseAd hook, overridden below, which clears busy before notifying the
				// listener.
				InterstitialAds.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Handle the error
				super.onAdFailedToLoad(loadAdError);

				InterstitialAds.this.onAdFailedToLoad(loadAdError);
			}
		});

		mBusy = true;
	}

	// ロード済みのmInterstitialAdの広告ポップアップ
	public void show(final Activity activity, boolean displayProgressDialog) {
		if (!isEnabledAds())
			return;
		if (!isLoaded())
			return;

		// The delayed task goes through showInternal, which checks the held ad again, so an ad
		// already shown in the meantime is not shown twice.
		if (displayProgressDialog) {
			mProgressDialog.show();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissDialog();
					showInternal(activity);
				}
			}, 1500);
		} else {
			showInternal(activity);
		}
	}

	private boolean showInternal(Activity activity) {
		if (mInterstitialAd == null)
			return false;

		mInterstitialAd.show(activity);
		// Clearing the reference makes each loaded ad show once and lets loadInternal request the
		// next one.
		mInterstitialAd = null;
		return true;
	}

	public boolean isLoaded() {
		return mInterstitialAd != null;
	}

	public void dismissDialog() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onAdFailedToLoad(LoadAdError errorCode) {
		// Busy is cleared before the listener runs, so a listener that reloads at once is not
		// blocked.
		mBusy = false;

		super.onAdFailedToLoad(errorCode);
	}

	@Override
	public void onAdLoaded() {
		mBusy = false;
		super.onAdLoaded();
	}
}

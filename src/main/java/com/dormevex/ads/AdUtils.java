/*
 * Decides whether ads may run and drives them. Static checks require a touch screen, a non-TV
 * device, at least 1 GiB of RAM and the switch turned on. init creates the shared consent state
 * and starts the ad SDK. Each activity then builds an instance that owns its interstitial and
 * banner and forwards lifecycle calls to them. init must run before an instance is built, because
 * the consent object it creates is what the ads use to build requests; without it they never load.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdUtils {
	protected InterstitialAds mInterstitialAd = null;
	private boolean mShowAdOnResume = false;
	protected BannerAds mBannerAd = null;
	private Activity mActivity;
	static ConsentInfo mConsentInfo = null;

	static private boolean isAirPlaneMode(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	static private boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	static public boolean isRestrictionEnabled(Context context) {
		if (!isAdSupportedPlatform(context)) {
			return false;
		}
		if (!AdPreferences.getAdsEnabled(context)) {
			return false;
		}
		boolean air = isAirPlaneMode(context);
		boolean net = isNetworkConnected(context);
		// True only when ads could run but the device is in airplane mode with no active
		// connection.
		return air && !net;
	}

	static public long getTotalMemorySize(Context context) {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager actMan = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		actMan.getMemoryInfo(memInfo);
		return memInfo.totalMem;
	}

	static public boolean isExistTouchScreen(Context context) {
		UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			// Android TV
			return false;
		}

		PackageManager pm = context.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			// タッチスクリーンがない
			return false;
		}
		return true;
	}

	static public boolean isAdSupportedPlatform(Context context) {
		if (!isExistTouchScreen(context))
			return false;

		long tm = getTotalMemorySize(context);
		// The limit is 1 GiB, 1073741824 bytes; a device reporting less gets no ads.
		if (tm < 1 * 1024 * 1024 * 1024)
			return false;

		return true;
	}

	static public boolean isAdConsentRequired() {
		// Before init, or when ads were off at init, there is no consent object and nothing is
		// reported as required.
		if (mConsentInfo == null)
			return false;

		return mConsentInfo.isAdConsentRequired();
	}

	static public void showAdConsentForm(Activity activity, DialogInterface.OnDismissListener listener) {
		if (mConsentInfo != null) {
			mConsentInfo.showAdConsentForm(activity, listener);
		}
	}

	/**
	 * With ads off, or a resource id of 0, the matching ad stays null and every instance method
	 * below does nothing for it. Building a banner needs the activity's content view to be set
	 * already.
	 */
	public AdUtils(Activity activity, int admobInterstitial, int admobBanner) {
		if (AdPreferences.getAdsEnabled(activity)) {
			mActivity = activity;

			if (admobInterstitial != 0) {
				mInterstitialAd = new InterstitialAds(mActivity, null, mActivity.getString(admobInterstitial), mConsentInfo);
			}

			if (admobBanner != 0) {
				mBannerAd = new BannerAds(mActivity, null, mActivity.getString(admobBanner), mConsentInfo);
			}
		}
	}

	static public void init(Context context) {
		if (!AdPreferences.getAdsEnabled(context)) {
			return;
		}
		mConsentInfo = new ConsentInfo(context);

		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
	}

	public void onPause() {
		if (mInterstitialAd != null) {
			mInterstitialAd.dismissDialog();
		}
	}

	public void onResume() {
		showInterstitialAd(true);
		// A new ad is requested after showing, because a shown interstitial is dropped and cannot
		// be shown again.
		loadInterstitialAd();
	}

	public void onDestroy(boolean finishing) {
		// 完全にアクティビティを終了する場合に広告を表示
		if (finishing)
			showInterstitialAd(false);

		if (mInterstitialAd != null) {
			mInterstitialAd.onDestroy();
		}
	}

	public void loadInterstitialAd() {
		if (mInterstitialAd != null) {
			mInterstitialAd.loadAd();
		}
	}

	/**
	 * The first call only arms the flag, so the first onResume after creation shows nothing. Each
	 * later call shows a loaded ad, unless setShowAdOnResume(false) was called in between.
	 */
	public void showInterstitialAd(boolean displayProgressDialog) {
		if (mInterstitialAd != null && mShowAdOnResume) {
			mInterstitialAd.show(mActivity, displayProgressDialog);
		}

		mShowAdOnResume = true;
	}

	public void setShowAdOnResume(boolean show) {
		// パラメータでreturnから復帰時にポップアップさせない広告を指定可能にする
		mShowAdOnResume = show;
	}

	static public void addAdFrame(Activity activity, int admobBanner) {
		if (AdPreferences.getAdsEnabled(activity) && admobBanner != 0)
			BannerAds.addAdFrame(activity);
	}

	public void resetBannerAd() {
		if (mBannerAd != null)
			mBannerAd.resetBannerAd();
	}
}

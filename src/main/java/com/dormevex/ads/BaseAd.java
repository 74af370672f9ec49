/*
 * Common base for the ad kinds. loadAd applies the platform and preference checks before the
 * subclass request. getAdRequest builds requests that follow the consent status, and returns null
 * while there is no consent object, so subclasses skip loading.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

// AdMobのロードや広告のショーの統一のためのベースクラス
abstract class BaseAd {
	public interface Listener {
		void onAdLoaded(BaseAd ad);

		void onAdFailed(BaseAd ad);
	}

	Activity mActivity;
	Listener mListener;
	ConsentInfo mConsentInfo;

	protected BaseAd(Activity activity, Listener listener, ConsentInfo consentInfo) {
		mActivity = activity;
		mListener = listener;
		mConsentInfo = consentInfo;
	}

	protected abstract void loadInternal();

	public void loadAd() {
		if (!AdUtils.isAdSupportedPlatform(mActivity))
			return;
		if (!isEnabledAds())
			return;

		loadInternal();
	}

	/**
	 * The listener may be null, as AdUtils passes it; then these methods only serve subclass
	 * overrides.
	 */
	public void onAdLoaded() {
		if (mListener != null)
			mListener.onAdLoaded(this);
	}

	public void onAdFailedToLoad(LoadAdError errorCode) {
		if (mListener != null)
			mListener.onAdFailed(this);
	}

	public void onDestroy() {
	}

	protected AdRequest getAdRequest() {
		if (mConsentInfo == null)
			return null;

		return getAdRequest(mConsentInfo.isPersonalizedAd());
	}

	protected AdRequest getAdRequest(boolean personalizedAd) {
		AdRequest.Builder builder = new AdRequest.Builder();

		if (!personalizedAd) {
			Bundle extras = new Bundle();
			// The "npa" extra set to "1" asks AdMob for non-personalized ads.
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return builder.build();
	}

	public boolean isEnabledAds() {
		return AdPreferences.getAdsEnabled(mActivity);
	}
}

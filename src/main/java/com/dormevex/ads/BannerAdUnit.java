/*
 * Wraps one banner AdView and the frame that holds it. The constructor registers the unit as the
 * view's ad listener, and loadAd sends a request unless one is pending or an ad is already up. The
 * SDK's load callbacks clear the busy flag and pass the result to the owner's Callback, while the
 * owner drives the view through pause, resume and destroy and toggles the frame with
 * setVisibility.
 */
package com.dormevex.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdUnit extends AdListener {

	// コールバック
	public interface Callback
	{
		String[] getTestDevices();
		void onAdLoaded(BannerAdUnit unit);
		void onAdFailedToLoad(BannerAdUnit unit, int code);
	}
	private Callback mCallback = null;
	private AdView mAdView = null;
	private AdFrameLayout mAdFrame = null;

	// 広告を表示しているか
	private boolean mShow = false;
	public boolean getShow()
	{
		return mShow;
	}
	// 問い合わせ中であるかどうかのフラグ
	private boolean mBusy = false;

	/**
	 * Builds a request that registers every test device the callback lists; when personalization
	 * is off it attaches AdMob adapter extras asking for non-personalized ads.
	 */
	private AdRequest getAdRequest(boolean personalizedAd)
	{
		AdRequest.Builder builder = new AdRequest.Builder();
		String[] testDevices = mCallback.getTestDevices();
		for (String testDevice : testDevices)
		{
			builder.addTestDevice(testDevice);
		}
		if (!personalizedAd)
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

	// 広告の読み込みに失敗したことを通知
	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		mBusy = false;
		mCallback.onAdFailedToLoad(this, errorCode);
	}

	// 広告を読み込んだので表示中にする
	@Override
	public void onAdLoaded()
	{
		mBusy = false;
		// mShow is never cleared in this class, so after the first successful load every later
		// loadAd on this unit returns early; after a failure only mBusy drops, so a retry is
		// allowed.
		mShow = true;
		mCallback.onAdLoaded(this);
	}

	// コンストラクタ
	public BannerAdUnit()
	{
		;	// 初期化なし
	}
	public BannerAdUnit(AdView adView, AdFrameLayout adFrameLayout, Callback callback)
	{
		mAdView = adView;
		mAdFrame = adFrameLayout;
		mCallback = callback;
		// A unit with no view stays detached, and loadAd, pause, resume and destroy then do
		// nothing.
		if (mAdView == null)
		{
			return;
		}
		mAdView.setAdListener(this);
	}

	// 広告取得を開始
	public void loadAd(boolean personalizedAd)
	{
		if (mAdView == null)
		{
			return;
		}
		if (mBusy)
		{
			return;
		}
		if (mShow)
		{
			return;
		}
		mAdView.loadAd(getAdRequest(personalizedAd));
		mBusy = true;
	}

	// 停止
	public void pause()
	{
		if (mAdView != null)
		{
			mAdView.pause();
		}
	}

	// レジューム
	public void resume()
	{
		if (mAdView != null)
		{
			mAdView.resume();
		}
	}

	// 破棄
	public void destroy()
	{
		if (mAdView != null)
		{
			mAdView.destroy();
		}
	}

	// 広告の表示の可不可
	public void setVisibility(int visible)
	{
		if (mAdFrame != null)
		{
			mAdFrame.setVisibility(visible);
		}
	}
}

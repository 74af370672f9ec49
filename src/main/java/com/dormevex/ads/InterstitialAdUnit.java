/*
 * Manages one full-screen ad at a time. loadAd creates an InterstitialAd on first use, binds it to
 * this listener and requests it; showAd displays a loaded ad and drops the reference, so the next
 * load builds a fresh instance. The SDK callbacks clear the busy flag, report results to the
 * Callback and end the showing state when the ad is closed. mBusy blocks overlapping requests, and
 * mShow spans from show to close.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdUnit extends AdListener
{

	// コールバック
	public interface Callback
	{
		String[] getTestDevices();
		void onAdLoaded(InterstitialAdUnit unit);
		void onAdFailedToLoad(InterstitialAdUnit unit, int code);
		void onAdShown(InterstitialAdUnit unit);
	}
	private Callback mCallback = null;
	// 広告ユニットID
	private String mAdUnitId = "";
	// 全画面広告
	private InterstitialAd mInterstitialAd = null;
	// コンテキスト
	private Context mContext = null;

	// 問い合わせ中であるかどうかのフラグ
	private boolean mBusy = false;
	private boolean mShow = false;
	/**
	 * 広告を表示中であるかどうか
	 * @return　true：広告を表示してから閉じられていない場合　false：それ以外の場合
	 */
	public boolean getShow()
	{
		return mShow;
	}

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

	// 広告を読み込む
	public void loadAd(boolean personalizedAd)
	{
		if (mBusy)
		{
			return;
		}
		if (mAdUnitId == null)
		{
			return;
		}
		// The instance is created on first use or after showAd dropped the previous one; an
		// instance that already holds a loaded ad is not requested again.
		if (mInterstitialAd == null)
		{
			mInterstitialAd = new InterstitialAd(mContext);
			mInterstitialAd.setAdListener(this);
			mInterstitialAd.setAdUnitId(mAdUnitId);
		}
		else
		{
			if (mInterstitialAd.isLoaded())
			{
				return;	// 既に広告がロードされている
			}
		}
		mInterstitialAd.loadAd(getAdRequest(personalizedAd));
		mBusy = true;
	}

	// 広告を表示する
	public boolean showAd()
	{
		if (mInterstitialAd == null)
		{
			return false;
		}
		if (!mInterstitialAd.isLoaded())
		{
			return false;
		}
		mInterstitialAd.show();
		// The shown instance was given this unit as its listener, so its onAdClosed still resets
		// mShow after the reference is gone; isLoaded reports false until the next load.
		mInterstitialAd = null;
		mShow = true;
		mCallback.onAdShown(this);
		return true;
	}

	/**
	 * False both before the first load and right after a show.
	 */
	public boolean isLoaded()
	{
		if (mInterstitialAd == null)
		{
			return false;
		}
		return mInterstitialAd.isLoaded();
	}

	public InterstitialAdUnit()
	{
		;	// 何もしない
	}

	public InterstitialAdUnit(String adUnitId, Context context, Callback callback)
	{
		mAdUnitId = adUnitId;
		mContext = context;
		mCallback = callback;
	}

	// 広告の読み込みに失敗したことを通知
	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		mBusy = false;
		mCallback.onAdFailedToLoad(this, errorCode);
	}

	// 広告を読み込んだことを通知
	@Override
	public void onAdLoaded()
	{
		mBusy = false;
		mCallback.onAdLoaded(this);
	}

	// 広告が閉じられたあと
	@Override
	public void onAdClosed()
	{
		mShow = false;
	}
}

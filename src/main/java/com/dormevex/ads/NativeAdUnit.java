/*
 * Fetches one unified native ad at a time and turns it into a view ready to show. loadAd builds an
 * AdLoader with videos starting muted and registers this unit for both the loaded ad and failures.
 * The ad is held in mNativeAd until getAdContent inflates a view for it and hands both over as
 * AdContent, which the caller then destroys. mBusy and mNativeAd together block overlapping or
 * redundant requests, and each outcome is reported to the Callback.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dormevex.johngbalite.R;

import java.util.List;

public class NativeAdUnit extends AdListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

	// コールバック
	public interface Callback
	{
		String[] getTestDevices();
		void onAdLoaded(NativeAdUnit unit);
		void onAdFailedToLoad(NativeAdUnit unit, int code);
	}
	private Callback mCallback = null;

	// 広告ユニットID
	private String mAdUnitId;

	// 広告コンテキスト
	private Context mContext;

	// 広告表示に使用するビュー
	public class AdContent
	{
		/**
		 * Only NativeAdUnit constructs these, pairing an ad with the view bound to it.
		 */
		private AdContent(UnifiedNativeAd ad, UnifiedNativeAdView view)
		{
			mAd = ad;
			mView = view;
		}
		private UnifiedNativeAd mAd;
		private UnifiedNativeAdView mView;
		public UnifiedNativeAdView getView()
		{
			return mView;
		}
		public void destroy()
		{
			// Any video is muted and paused before the ad itself is destroyed.
			VideoController vc = mAd.getVideoController();
			if (vc != null)
			{
				vc.mute(true);
				vc.pause();
			}
			mAd.destroy();
		}
	}
	private LayoutInflater mInflater = null;

	// 問い合わせ中か
	private boolean mBusy = false;
	// 広告を取得済か
	private UnifiedNativeAd mNativeAd = null;

	// 広告を読み込む
	public void loadAd(boolean personalizedAd)
	{
		if (mBusy)
		{
			return;		// 問い合わせ中
		}
		if (mNativeAd != null)
		{
			return;		// 広告を取得済みで使われていない
		}

		AdLoader.Builder builder = new AdLoader.Builder(mContext, mAdUnitId);
		builder.forUnifiedNativeAd(this);
		builder.withAdListener(this);
		VideoOptions videoOptions = new VideoOptions.Builder()
				.setStartMuted(true)
				.build();
		NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setVideoOptions(videoOptions)
				.build();
		builder.withNativeAdOptions(adOptions);
		AdLoader adLoader = builder.build();
		// The busy flag goes up before the request is sent, and only the load or failure callback
		// lowers it.
		mBusy = true;
		adLoader.loadAd(getAdRequest(personalizedAd));
	}

	public AdContent getAdContent()
	{
		if (mNativeAd == null)
		{
			return null;			// まだ広告を取得していない
		}
		UnifiedNativeAdView view = createAdView(mNativeAd);
		// The returned content now owns the ad; this unit's destroy no longer reaches it, so the
		// caller must call AdContent.destroy.
		AdContent result = new AdContent(mNativeAd, view);
		mNativeAd = null;		// 広告を渡したのでnullにする
		return result;
	}

	// 広告を取得済のインスタンスを破棄する
	public void destroy()
	{
		// Releases only an ad that was loaded but never taken through getAdContent.
		if (mNativeAd != null)
		{
			mNativeAd.destroy();
			mNativeAd = null;
		}
	}

	@Override
	public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
		mBusy = false;
		mNativeAd = ad;
		mCallback.onAdLoaded(this);
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		mBusy = false;
		mCallback.onAdFailedToLoad(this, errorCode);
	}

	private AdRequest getAdRequest(boolean personalizedAd)
	{
		AdRequest.Builder builder = new AdRequest.Builder();
		String[] testDevices = mCallback.getTestDevices();
		// Follows the same request rules as the other units: listed test devices are registered,
		// and non-personalized requests get AdMob adapter extras.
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

	private UnifiedNativeAdView createAdView(UnifiedNativeAd ad) {

		// Inflated without a parent, so the caller decides where the view goes.
		final UnifiedNativeAdView adView = (UnifiedNativeAdView) mInflater.inflate(R.layout.nad_unified_dialog, null);
		VideoController vc = ad.getVideoController();
		vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
			@Override
			public void onVideoEnd() {
				super.onVideoEnd();
			}
		});
		MediaView mv = (MediaView) adView.findViewById(R.id.ad_media);
		ImageView iv = (ImageView) adView.findViewById(R.id.ad_image);
		// Video ads use the MediaView and hide the ImageView; otherwise the first listed image is
		// shown, with the icon as a fallback, and the image view is hidden when neither exists.
		if (vc.hasVideoContent())
		{
			adView.setMediaView(mv);
			iv.setVisibility(View.GONE);
		}
		else
		{
			adView.setImageView(iv);
			mv.setVisibility(View.GONE);
			List<NativeAd.Image> images = ad.getImages();
			if (images.size() == 0)
			{
				NativeAd.Image icon = ad.getIcon();
				if (icon != null)
				{
					iv.setImageDrawable(ad.getIcon().getDrawable());
				}
				else
				{
					iv.setVisibility(View.GONE);
				}
			}
			else
			{
				iv.setImageDrawable(images.get(0).getDrawable());
			}
		}
		// Asset views are registered before their text is set, because the texts are written
		// through the view's getters.
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
		((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
		((Button)adView.getCallToActionView()).setText(ad.getCallToAction());
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		((TextView)adView.getBodyView()).setText(ad.getBody());
		((TextView)adView.getHeadlineView()).post(new Runnable() {
			@Override
			public void run() {
				// Runs after the headline has been laid out; if getLayout is still null the body
				// stays, and a headline wrapping to two or more lines hides the body.
				Layout headlineTextViewLayout = ((TextView)adView.getHeadlineView()).getLayout();
				if (
						headlineTextViewLayout != null
						&& headlineTextViewLayout.getLineCount() >= 2)
					{
						((TextView)adView.getBodyView()).setVisibility(View.GONE);
					}
				}
		});
		// Without an advertiser its field turns INVISIBLE and keeps its space; with one, the
		// advertiser shows and the body is hidden, so the body appears only when there is no
		// advertiser and the headline fits on one line.
		if (ad.getAdvertiser() == null)
		{
			adView.getAdvertiserView().setVisibility(View.INVISIBLE);
		}
		else
		{
			((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
			adView.getAdvertiserView().setVisibility(View.VISIBLE);
			adView.getBodyView().setVisibility(View.GONE);
		}
		// Binds the ad last, after every asset view has been registered.
		adView.setNativeAd(ad);
		return adView;
	}

	public NativeAdUnit(String adUnitId, Context context, Callback callback)
	{
		mAdUnitId = adUnitId;
		mContext = context;
		mCallback = callback;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}

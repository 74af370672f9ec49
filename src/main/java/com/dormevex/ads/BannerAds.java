/*
 * Places a banner above an activity's content and loads it once. addAdFrame restructures the view
 * tree to make room. The ad size can only be computed after that frame has a laid-out size, so
 * loads tried earlier return quietly and resetBannerAd tries again. The busy and loaded flags
 * allow at most one request in flight and stop any reload after a success.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerAds extends BaseAd {
	boolean mBusy = false;
	boolean mLoaded = false;
	AdView mAdView = null;
	AdFrameLayout mAdFrame = null;

	protected BannerAds(Activity activity, Listener listener, String adUnitId, ConsentInfo consentInfo) {
		super(activity, listener, consentInfo);

		mAdFrame = addAdFrame(activity);

		mAdView = new AdView(activity);

		// GooglePlay内AdMobのAdUnitのID
		mAdView.setAdUnitId(adUnitId);

		// エラーや広告受信を扱うためのコールバックリスナを設定
		mAdView.setAdListener(new AdListener() {
			// エラー発生時
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
				super.onAdFailedToLoad(errorCode);

				// Only busy is cleared on failure, so a later load may try again.
				mBusy = false;
			}

			// 広告受信時のコールバックを受ける。
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				mBusy = false;
				mLoaded = true;
			}
		});

		// バナーを追加
		mAdFrame.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM));
		mAdFrame.setBackgroundColor(Color.parseColor("#000000"));
	}

	private boolean isLandscape() {
		Configuration configuration = mActivity.getResources().getConfiguration();
		int orientation = configuration.orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private AdSize getAdSize() {
		int adWidth = mAdFrame.getWidth();
		int adHeight = mAdFrame.getHeight();
		if (adWidth == 0 || adHeight == 0)
			return null;

		Resources resources = mActivity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, (int) (adWidth / metrics.density));
	}

	public void resetBannerAd() {
		// In landscape the frame is hidden and nothing is loaded; in portrait it is shown and a
		// load is tried.
		if (isLandscape()) {
			mAdFrame.setVisibility(View.GONE);
		} else {
			mAdFrame.setVisibility(View.VISIBLE);
			loadAd();
		}
	}

	static public AdFrameLayout addAdFrame(Activity activity) {
		// Expects the content's first child to be a LinearLayout. Its first child is moved below a
		// new wrap-height ad frame and given the remaining space.
		ViewGroup contentView = activity.findViewById(android.R.id.content);
		LinearLayout baseLayout = (LinearLayout) contentView.getChildAt(0);
		View oldView = baseLayout.getChildAt(0);
		baseLayout.removeView(oldView);
		AdFrameLayout adFrame = new AdFrameLayout(activity);

		baseLayout.addView(adFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		baseLayout.addView(oldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return adFrame;
	}

	// 広告のロード開始
	@Override
	protected void loadInternal() {
		if (mBusy)
			return;
		if (mLoaded)
			return;

		// The size is set only while the view has none, so the first successful measurement fixes
		// it.
		if (mAdView.getAdSize() == null) {
			AdSize adSize = getAdSize();
			if (adSize == null)
				return;
			mAdView.setAdSize(adSize);
		}

		AdRequest adRequest = getAdRequest();
		if (adRequest == null)
			return;

		mAdView.loadAd(adRequest);
		mBusy = true;
	}
}

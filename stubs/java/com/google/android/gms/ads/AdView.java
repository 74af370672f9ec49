// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): the banner view. It shows
// nothing, and every load answers its listener with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mListener;
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = mListener;
        AdRequest.answerNoFill(() -> {
            if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mListener = null;
    }
}

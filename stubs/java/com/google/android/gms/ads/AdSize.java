// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): the banner size, only the
// members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    /** An anchored adaptive banner for the given width in dp: 50 dp high, 90 from 728 dp wide. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width >= 728 ? 90 : 50);
    }

    public int getHeight() {
        return mHeight;
    }
}

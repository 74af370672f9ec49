// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): the banner size, only the
// members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** An anchored adaptive banner: the given width in dp, 50 dp high (90 on a 728 dp screen). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getHeight() {
        return mHeight;
    }
}

// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): a load failure.
package com.google.android.gms.ads;

public final class LoadAdError {
    /** The stand-in never fills a request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int mCode;

    public LoadAdError(int code) {
        mCode = code;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL);
    }

    public int getCode() {
        return mCode;
    }
}

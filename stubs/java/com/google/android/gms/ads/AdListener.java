// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): the ad event listener, with
// both the current and the older failure callback that this app's classes override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    /** The one failure callback the stand-in calls; it hands the code on to the older form. */
    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

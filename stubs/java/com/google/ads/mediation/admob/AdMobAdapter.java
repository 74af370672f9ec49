// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): the AdMob adapter, named
// only as the key of its request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}

// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): an ad request and its
// builder. No ad is ever served, so what a request asks for is not kept.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    private AdRequest() {
    }

    /** Posts the one answer every request gets here: no fill. */
    static void answerNoFill(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

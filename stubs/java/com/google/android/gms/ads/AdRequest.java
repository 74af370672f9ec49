// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): an ad request and its
// builder, keeping what was asked for.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    final Bundle mExtras;
    final List<String> mTestDevices;

    private AdRequest(Builder builder) {
        mExtras = builder.mExtras;
        mTestDevices = builder.mTestDevices;
    }

    /** Posts the one answer every request gets here: no fill. */
    static void answerNoFill(Runnable callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        private final Bundle mExtras = new Bundle();
        private final List<String> mTestDevices = new ArrayList<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            mExtras.putAll(extras);
            return this;
        }

        public Builder addTestDevice(String device) {
            mTestDevices.add(device);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

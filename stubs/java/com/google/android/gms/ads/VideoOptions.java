// Stand-in for Google Mobile Ads (not served; ads are not rebuilt).
package com.google.android.gms.ads;

public final class VideoOptions {
    final boolean mStartMuted;

    private VideoOptions(boolean startMuted) {
        mStartMuted = startMuted;
    }

    public static final class Builder {
        private boolean mStartMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            mStartMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(mStartMuted);
        }
    }
}

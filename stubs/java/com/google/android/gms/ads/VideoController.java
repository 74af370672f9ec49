// Stand-in for Google Mobile Ads (not served; ads are not rebuilt): a native ad's video.
package com.google.android.gms.ads;

public final class VideoController {
    public void mute(boolean mute) {
    }

    public void pause() {
    }

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}

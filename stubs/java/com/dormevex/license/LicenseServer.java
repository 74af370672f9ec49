// Stand-in for the store's licensing server that LicenseMan asks (an outside server, not
// served). It always refuses: this build holds no key and no purchase record.
package com.dormevex.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LicenseServer {
    public interface Callback {
        void onResponse(boolean licensed);
    }

    private LicenseServer() {
    }

    /** Answers on the main thread, as the service's reply arrives there. */
    public static void checkAccess(Context context, String packageName, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(false));
    }
}

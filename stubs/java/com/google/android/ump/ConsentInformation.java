// Stand-in for the User Messaging Platform (consent; not served, not rebuilt). Consent is not
// required here: the status is UNKNOWN until the first update, which answers NOT_REQUIRED. The
// status is kept in the app's preferences, as the platform keeps it across starts. Every update
// answers exactly one of its listeners, on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFS = "ump_consent";
    private final SharedPreferences mPrefs;

    ConsentInformation(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public int getConsentStatus() {
        return mPrefs.getInt("status", ConsentStatus.UNKNOWN);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mPrefs.edit().putInt("status", ConsentStatus.NOT_REQUIRED).commit();
            success.onConsentInfoUpdateSuccess();
        });
    }
}

// Stand-in for the User Messaging Platform (consent; not served, not rebuilt).
package com.google.android.ump;

public final class FormError {
    /** No form is available: consent is not required here. */
    public static final int NO_FORM = 4;

    private final int mCode;

    FormError(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}

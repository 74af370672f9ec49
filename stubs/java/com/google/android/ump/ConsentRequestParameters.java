// Stand-in for the User Messaging Platform (consent; not served, not rebuilt).
package com.google.android.ump;

public final class ConsentRequestParameters {
    final boolean mUnderAge;

    private ConsentRequestParameters(boolean underAge) {
        mUnderAge = underAge;
    }

    public static final class Builder {
        private boolean mUnderAge;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            mUnderAge = underAge;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mUnderAge);
        }
    }
}

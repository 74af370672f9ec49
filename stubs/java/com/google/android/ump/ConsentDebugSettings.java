// Stand-in for the User Messaging Platform (consent; not served, not rebuilt).
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    public static final class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}

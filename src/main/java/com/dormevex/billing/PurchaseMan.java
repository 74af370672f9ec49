package com.dormevex.billing;

import android.app.Activity;

public class PurchaseMan {
    static public void startPurchase(Activity activity) {
    }

    /**
     * 購入アプリが開始できるか。
     */
    public static final boolean isPurchaseEnabled() {
        // Always false, so callers never offer a purchase.
        return false;
    }

    private PurchaseMan(Activity activity) {
    }
}

/*
 * Controls the purchase entry of an options menu and the confirmation dialog whose positive button
 * calls startPurchase. Because isPurchaseEnabled returns false, preparePurchaseMenu hides the item
 * with id menu_purchase whenever it runs, so only a direct call to showPurchaseMessage reaches the
 * dialog.
 */
package com.dormevex.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import com.dormevex.emu.R;

public class PurchaseMan {
    static public void startPurchase(Activity activity) {
    }

    /**
     * 購入アプリが開始できるか。
     */
    public static final boolean isPurchaseEnabled() {
        return false;
    }

    /**
     * The purchase item shows only when a purchase can start.
     */
    public static void preparePurchaseMenu(Activity activity, Menu menu) {
        // findItem gives null when the menu has no such id, so the check lets this run on menus
        // that lack the purchase entry.
        MenuItem item = menu.findItem(R.id.menu_purchase);
        if (item != null) {
            item.setVisible(isPurchaseEnabled());
        }
    }

    public static void showPurchaseMessage(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_purchase);
        builder.setMessage(R.string.msg_purchase_remove_ads);
        builder.setNegativeButton(R.string.button_cancel, null);
        // Only this button calls startPurchase, with the activity the dialog was built on; the
        // cancel button has no listener and just closes the dialog.
        builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPurchase(activity);
            }
        });
        builder.show();
    }

    /**
     * Private, so no instance can be made from outside; every other member is static.
     */
    private PurchaseMan(Activity activity) {
    }
}

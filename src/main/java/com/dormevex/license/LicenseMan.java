package com.dormevex.license;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dormevex.emu.R;

/**
 * The licence check before a game starts. It asks the store's licensing service and reports its
 * answer on the main thread; a refusal is shown to the user.
 */
public class LicenseMan {
    public interface Listener {
        void onLicenseChecked(boolean done);
    }

    private static Context sContext = null;

    public static void init(Activity activity) {
        sContext = activity.getApplicationContext();
    }

    public static boolean isCheckLicenseEnabled(Context context) {
        return true;
    }

    public static void startCheckLicense(final Activity activity, final Listener listener) {
        Context context = sContext != null ? sContext : activity.getApplicationContext();
        LicenseServer.checkAccess(context, context.getPackageName(), new LicenseServer.Callback() {
            @Override
            public void onResponse(boolean licensed) {
                if (!licensed && !activity.isFinishing()) {
                    Toast.makeText(activity, R.string.msg_license_not_licensed, Toast.LENGTH_LONG).show();
                }
                listener.onLicenseChecked(licensed);
            }
        });
    }
}

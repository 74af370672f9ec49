package com.dormevex.activity;

import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import android.app.Dialog;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        System.out.println("legacy=" + Environment.isExternalStorageLegacy() + " ext=" + Environment.getExternalStorageDirectory());
        RomListActivity a = Robolectric.buildActivity(RomListActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d + " title=" + a.getTitle());
        if (d != null) {
            TextView t = d.findViewById(0x7f09025a);
            System.out.println("dlg text=" + (t == null ? null : t.getText()));
        }
    }
}

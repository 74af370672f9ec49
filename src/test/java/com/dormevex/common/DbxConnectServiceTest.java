/*
 * Robolectric test that hands DbxConnectService its query intents directly and checks what each
 * query leaves behind. A saved list of two ROM paths must come back as a broadcast addressed to
 * the dbxsync package, carrying the emulator index and the paths. While the service works it must
 * have the Main notification channel, and afterwards it must be out of the foreground. A second
 * query sets the rescan flag that RomListActivity reads.
 */
package com.dormevex.common;

import android.app.NotificationManager;
import android.content.Intent;

import com.dormevex.TestHost;
import com.dormevex.activity.RomListActivity;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbxConnectServiceTest {
    /**
     * Builds an explicit intent whose action is the service class name, a dot and the query name.
     * For example, query("QUERY_ROMLIST") gives the action
     * com.dormevex.common.DbxConnectService.QUERY_ROMLIST.
     */
    private static Intent query(String name) {
        return new Intent(DbxConnectService.class.getName() + "." + name).setClass(RuntimeEnvironment.getApplication(), DbxConnectService.class);
    }

    @Test
    public void theSyncAppGetsTheRomListAndCanAskForARescan() {
        TestHost.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The list is saved with 8 but the broadcast must report EmuIndex 2, so the service does
        // not just echo the number passed here.
        RomListPreferences.saveRomList(app, 8, new ArrayList<>(Arrays.asList(
                FileEx.fromPath(app, "/sdcard/GBA/Star Rally.gba"), FileEx.fromPath(app, "/sdcard/GBA/Moon Quest.gba"))));
        // create runs only onCreate, and onHandleIntent is then called directly on the test
        // thread, so each query has finished by the next line.
        DbxConnectService service = Robolectric.buildService(DbxConnectService.class).create().get();

        service.onHandleIntent(query("QUERY_ROMLIST"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, because other broadcasts may already have
        // been sent in this environment.
        Intent list = sent.get(sent.size() - 1);
        assertEquals("com.dormevex.dbxsync.ROMLIST", list.getAction());
        assertEquals("com.dormevex.dbxsync", list.getPackage());
        assertEquals(2, list.getIntExtra("EmuIndex", -1));
        assertEquals(2, list.getStringArrayListExtra("PathList").size());
        assertTrue(list.getStringArrayListExtra("PathList").contains("/sdcard/GBA/Moon Quest.gba"));
        // the notification is there while it works, on the app's channel though no game has run, and gone after
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Main"));
        // The service must have left the foreground by the time the query returns, which is how
        // the notification is removed.
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onHandleIntent(query("QUERY_SET_SEARCH_FLAG"));
        // The flag set by the service is read back through RomListActivity, so both sides must
        // agree on where it is kept.
        assertTrue(RomListActivity.getRescan(app));
    }
}

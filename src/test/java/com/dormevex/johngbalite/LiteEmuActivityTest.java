/*
 * Drives LiteEmuActivity under Robolectric, each test starting a game through TestHost. Two tests
 * open the in-game menu by touching the layout's rect at index 8 on the game view, then read the
 * menu's items as MenuItems from the latest dialog. The tests follow the purchase item to a store
 * link on an ad platform and check load state and a confirmed exit without one. They also expect a
 * core reopened without a signature to end in the free-version notice and a finishing activity.
 * Each test ends with pause, stop and destroy.
 */
package com.dormevex.johngbalite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.TestHost;
import com.dormevex.activity.StateListActivity;
import com.dormevex.engine.EmuEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiteEmuActivityTest {
    private ActivityController<LiteEmuActivity> mGame;

    @Before
    public void setUp() {
        TestHost.install();
    }

    /** The list of the menu dialog that shows last. */
    private static ListView menuList(android.view.View view) {
        // Searches depth first, the view itself before its children in index order, and returns
        // the first ListView met or null when the tree holds none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = menuList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MenuItem item(ListView menu, int position) {
        // The cast holds only for an adapter whose entries are MenuItems; any other entry throws
        // ClassCastException.
        return (MenuItem) menu.getAdapter().getItem(position);
    }

    @Test
    public void onAnAdPlatformTheMenuEndsWithPurchaseThenExitAndPurchaseOpensTheStore() throws Exception {
        // Called before startGame; the second test leaves it out and expects the game screen's own
        // menu instead.
        TestHost.adPlatform();
        mGame = TestHost.startGame("Star Rally", false);
        // the menu button of the pad opens the menu, in the native-ad menu dialog
        ListView menu = tapMenuButton();
        int count = menu.getAdapter().getCount();
        // Purchase sits second to last and Exit last: with, say, 12 items they are positions 10
        // and 11.
        assertEquals("Remove ads", item(menu, count - 2).getTitle().toString());
        assertEquals("Exit", item(menu, count - 1).getTitle().toString());

        menu.performItemClick(null, count - 2, 0);
        TestHost.settle();
        AlertDialog market = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mGame.get().getString(R.string.msg_purchase_google_play), ((TextView) market.findViewById(android.R.id.message)).getText().toString());
        market.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        Intent store = shadowOf(mGame.get()).getNextStartedActivity();
        // The store link names com.dormevex.johngba, not this app's own package.
        assertEquals("market://details?id=com.dormevex.johngba", store.getDataString());
        mGame.pause().stop().destroy();
    }

    private ListView tapMenuButton() {
        com.dormevex.layout.EmuLayout layout = org.robolectric.util.ReflectionHelpers.getField(mGame.get(), "mLayout");
        android.graphics.Rect button = layout.getItemRect(8);
        long now = android.os.SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at the rect's exact centre is sent, with equal down and event times;
        // the press alone is expected to open the menu.
        mGame.get().findViewById(com.dormevex.emu.R.id.game_emuview).dispatchTouchEvent(
                android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY(), 0));
        TestHost.settle();
        return menuList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void withAdsShownTheFreeVersionsGatedItemsRunAndExitAsksFirst() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        // not an ad platform: the game screen's own menu dialog, with the same items
        ListView menu = tapMenuButton();
        assertEquals("Exit", item(menu, menu.getAdapter().getCount() - 1).getTitle().toString());
        // Dismissed so that the latest dialog read after exit is the confirmation, not this menu.
        ShadowDialog.getLatestDialog().dismiss();
        // Items are chosen here through onOptionsItemSelected directly, with no click in the
        // dialog.
        mGame.get().onOptionsItemSelected(new RoboMenuItem(com.dormevex.emu.R.id.menu_game_load_state));
        assertEquals(StateListActivity.class.getName(), shadowOf(mGame.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        mGame.get().onOptionsItemSelected(new RoboMenuItem(com.dormevex.emu.R.id.menu_game_exit));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertTrue(mGame.get().isFinishing());
        mGame.pause().stop().destroy();
    }

    @Test
    public void aFrameWithoutTheSignatureShowsTheLicenceErrorAndCloses() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        mGame.windowFocusChanged(false);
        // the core opened again with no setSignature before it
        File rom = new File(TestHost.storage(), "Dormevex/game/Star Rally.gba");
        EmuEngine.closeROM();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(rom, ParcelFileDescriptor.MODE_READ_ONLY);
        // The ROM is passed as "FD:" plus the descriptor number, a colon and the file path; the
        // descriptor is closed as soon as openROM returns true.
        assertTrue(EmuEngine.openROM("FD:" + fd.getFd() + ":" + rom.getPath(), mGame.get().getCacheDir().getPath()));
        fd.close();
        // Frames are expected to run once focus returns; the sleep gives work off the main thread
        // time before settle runs.
        mGame.windowFocusChanged(true);
        Thread.sleep(100);
        TestHost.settle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mGame.get().getString(R.string.msg_notice_free_version), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the notice closes the game.
        error.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertTrue(mGame.get().isFinishing());
        mGame.pause().stop().destroy();
    }
}

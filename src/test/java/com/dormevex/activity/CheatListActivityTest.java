/*
 * Takes a cheat list from the game's menu through adding, editing, unchecking and deleting codes,
 * then checks that the codes are written to the ROM's .cht file and applied by the game when it
 * resumes. The list activity is built from the very intent the game started for a result, and that
 * result is handed back to the game by hand. addCode and contextItem stand in for the add dialog
 * and a long press on a list row.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.TestHost;
import com.dormevex.emu.R;
import com.dormevex.johngbalite.LiteEmuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
    @Before
    public void setUp() {
        // Each test starts from a reset host and a registered documents provider.
        TestHost.install();
    }

    /**
     * Opens the add dialog from the options menu, fills the name and code fields and presses OK;
     * the dialog is returned so a caller can see whether it stayed open.
     */
    private static AlertDialog addCode(CheatListActivity cheats, String name, String code) {
        cheats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cheatlist_add));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cheat_dialog_edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.cheat_dialog_edit_code)).setText(code);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * A fake context menu item whose menu info points at a list position, as a long press on that
     * row would report; the target view is null.
     */
    private static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void codesAreCheckedListedAndAppliedWhenTheGameResumes() throws Exception {
        ActivityController<LiteEmuActivity> game = TestHost.startGame("Star Rally", false);
        game.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_game_cheat));
        // The game starts the cheat list for a result; this intent is reused to build the list
        // activity and later to return its result.
        Intent open = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(GbaCheatListActivity.class.getName(), open.getComponent().getClassName());
        // The game is paused and stopped, as it would be while the cheat list covers it.
        game.pause().stop();

        ActivityController<GbaCheatListActivity> controller = Robolectric.buildActivity(GbaCheatListActivity.class, open).setup();
        GbaCheatListActivity cheats = controller.get();
        ListView list = cheats.findViewById(R.id.cheatlist_listview);

        // "12345" is refused: a toast names the invalid code and the dialog stays open.
        AlertDialog refused = addCode(cheats, "Nothing", "12345");
        assertEquals(cheats.getString(R.string.cheat_gba_msg_error_invalid_code), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());
        refused.dismiss();

        // a raw code is found as such: a byte of the battery RAM
        AlertDialog added = addCode(cheats, "Lives", "0e000010 7f");
        assertFalse(added.isShowing());
        addCode(cheats, "Spare", "02000000:01");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lives\n0E000010:7F", list.getAdapter().getItem(0).toString());
        // A newly added code starts checked.
        assertTrue(list.isItemChecked(0));

        // Renames the second entry through its context menu; the following row click unchecks it.
        cheats.onContextItemSelected(contextItem(R.id.menu_cheatlist_edit, 1));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.cheat_dialog_edit_name)).setText("Spare (off)");
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        list.performItemClick(null, 1, 1);
        assertFalse(list.isItemChecked(1));
        // Deleting position 1 leaves only the first code.
        cheats.onContextItemSelected(contextItem(R.id.menu_cheatlist_delete, 1));
        assertEquals(1, list.getAdapter().getCount());

        cheats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cheatlist_help));
        assertEquals(cheats.getString(R.string.msg_cheat_help),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Destroying the list writes the codes, so the .cht file already holds the normalized
        // code.
        controller.pause().stop().destroy();
        assertTrue(new String(Files.readAllBytes(new File(TestHost.storage(), "Dormevex/GBA/cheat/Star Rally.cht").toPath())).contains("0E000010:7F"));

        // The game gets the list's result code with no data intent.
        shadowOf(game.get()).receiveResult(open, shadowOf(cheats).getResultCode(), null);
        game.restart().start().resume();
        // Focus, a short sleep and a settle let frames run with the cheat applied; destroying the
        // game then writes the battery RAM to the .sav file, where the code's address 0E000010
        // lands at index 0x10.
        game.windowFocusChanged(true);
        Thread.sleep(100);
        TestHost.settle();
        game.pause().stop().destroy();
        byte[] ram = Files.readAllBytes(new File(TestHost.storage(), "Dormevex/GBA/save/Star Rally.sav").toPath());
        assertEquals(0x7F, ram[0x10]);
    }
}

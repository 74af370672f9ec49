/*
 * Robolectric tests for the gamepad screens: the device list, the key map, the key detect screen,
 * and a game that receives a mapped key. setUp registers two input devices with distinct ids, and
 * key() stamps each event with its device's id so the screens can tell the sources apart. The
 * detect helper runs one full round trip: it clicks a key map row, opens the detect screen with
 * the intent that click started, presses a key there, and hands the detect screen's result back to
 * the key map. The tests then check what the screens saved by reading the profiles back with
 * GamePadDevice.loadPreferences.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.TestHost;
import com.dormevex.emu.R;
import com.dormevex.johngbalite.LiteEmuActivity;
import com.dormevex.utils.GamePadDevice;
import com.moga.controller.MogaController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamePadActivityTest {
    /**
     * Source of the profile under test ("Pad X", id 5).
     */
    private InputDevice mPad;
    /**
     * A second device ("Pad Y", id 6) whose keys must not be taken for the profile's keys.
     */
    private InputDevice mOther;

    @Before
    public void setUp() {
        // Called before the input devices are registered.
        TestHost.install();
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        mPad = ShadowInputDevice.makeInputDeviceNamed("Pad X");
        mOther = ShadowInputDevice.makeInputDeviceNamed("Pad Y");
        // The two devices get distinct ids 5 and 6, because key() passes device.getId() as the
        // event's deviceId and the tests rely on that id to tell the pads apart.
        org.robolectric.util.ReflectionHelpers.setField(mPad, "mId", 5);
        org.robolectric.util.ReflectionHelpers.setField(mOther, "mId", 6);
        // Both devices are added to the shadow InputManager so that lookups by id can find them.
        shadowOf(input).addInputDevice(mPad);
        shadowOf(input).addInputDevice(mOther);
    }

    /**
     * Builds a key-down event with zero times, repeat, meta state and scancode, carrying the given
     * device's id.
     */
    private static KeyEvent key(int keyCode, InputDevice device) {
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, device.getId(), 0);
    }

    /** Maps one button through the detect screen and returns to the key map with its answer. */
    private static void detect(ActivityController<GamePadKeyMapActivity> keyMap, int button, int keyCode, InputDevice device) {
        // Only the key map's list is used here, and the result is fed back to that same
        // controller.
        ListView list = keyMap.get().findViewById(R.id.gamepad_keymap_listview);
        // List positions count the header rows, so the button index is shifted by the header
        // count; with one header, button 4 is position 5.
        int row = button + list.getHeaderViewsCount();
        // The item id passed is the button index itself, so the click identifies the button both
        // by position and by id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, button);
        // Takes (and consumes) the intent the click started for a result, so the detect screen
        // opens with exactly those extras.
        Intent open = shadowOf(keyMap.get()).getNextStartedActivityForResult().intent;
        GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, open).setup().get();
        detect.onKeyDown(keyCode, key(keyCode, device));
        // Hands the detect screen's result code and data back to the key map, as the framework
        // would when the detect screen finishes.
        shadowOf(keyMap.get()).receiveResult(open, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());
    }

    @Test
    public void aProfileIsAddedMappedRenamedEnabledAndDeleted() {
        // Starts with no saved profile, so the list is empty and the empty-state text shows.
        ActivityController<GamePadDeviceActivity> devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup();
        assertEquals(View.VISIBLE, devices.get().findViewById(R.id.gamepad_device_textview).getVisibility());
        devices.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_gamepad_device_add));
        Intent add = shadowOf(devices.get()).getNextStartedActivityForResult().intent;
        // A default of 0 in the lookup makes sure -1 was really put in the intent; -1 is how a new
        // profile is requested.
        assertEquals(-1, add.getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, 0));

        // The key map is built from the same intent the device screen started, so it sees the -1
        // id.
        ActivityController<GamePadKeyMapActivity> keyMap = Robolectric.buildActivity(GamePadKeyMapActivity.class, add).setup();
        detect(keyMap, 4, KeyEvent.KEYCODE_BUTTON_A, mPad);
        detect(keyMap, 5, KeyEvent.KEYCODE_BUTTON_B, mPad);
        // After two mappings there is one profile at index 0, named after the device that sent the
        // keys.
        GamePadDevice saved = GamePadDevice.loadPreferences(keyMap.get())[0];
        assertEquals("Pad X", saved.getName());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.getButtons().get(4).keyCode);

        // another device's key is refused; the same key moves to its new button
        ListView list = keyMap.get().findViewById(R.id.gamepad_keymap_listview);
        // Position 6 with id 5 is button 5 when there is one header row; the key comes from the
        // other device.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 5);
        Intent open = shadowOf(keyMap.get()).getNextStartedActivityForResult().intent;
        GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, open).setup().get();
        detect.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.KEYCODE_BUTTON_X, mOther));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
        // A refused key leaves the detect screen open, still waiting for a key.
        assertFalse(detect.isFinishing());
        // Mapping BUTTON_A to button 0 takes it away from button 4, so one key code is never bound
        // to two buttons.
        detect(keyMap, 0, KeyEvent.KEYCODE_BUTTON_A, mPad);
        saved = GamePadDevice.loadPreferences(keyMap.get())[0];
        assertEquals(0, saved.getButtons().get(4).keyCode);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.getButtons().get(0).keyCode);
        // Position 1 is button 0 under the single header; its second line shows the key name
        // without the KEYCODE_ prefix.
        assertEquals("BUTTON_A", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText().toString());

        // Position 0, the header row, opens the rename dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by a search of its view tree.
        EditText name = findEditText(rename.getWindow().getDecorView());
        // A name containing '/' is refused with the invalid-character toast.
        name.setText("My/Pad");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
        name.setText("My Pad");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("My Pad", GamePadDevice.loadPreferences(keyMap.get())[0].getName());

        // Returning from the key map makes the device list reload the saved profiles.
        shadowOf(devices.get()).receiveResult(add, 0, null);
        ListView deviceList = devices.get().findViewById(R.id.gamepad_device_listview);
        assertEquals("My Pad", deviceList.getAdapter().getItem(0).toString());
        // A checked row means the profile is enabled; clicking the row toggles it to disabled, as
        // the next check reads back.
        assertTrue(deviceList.isItemChecked(0));
        deviceList.performItemClick(null, 0, 0);
        assertFalse(GamePadDevice.loadPreferences(devices.get())[0].getEnable());

        // A RoboMenuItem has no context menu info of its own, so the override supplies position 0
        // for the delete handler to read.
        devices.get().onContextItemSelected(new RoboMenuItem(R.id.menu_gamepad_device_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The delete is confirmed and then settled before the stored profiles are counted.
        TestHost.settle();
        assertEquals(0, GamePadDevice.loadPreferences(devices.get()).length);
        // With the last profile gone, the empty-state text shows again.
        assertEquals(View.VISIBLE, devices.get().findViewById(R.id.gamepad_device_textview).getVisibility());
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMogaKeyIsDetectedAsSuch() {
        // The device name and descriptor are empty, so the detect screen starts with no bound
        // device to match against.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GamePadKeyDetectActivity.class).putExtra(GamePadKeyDetectActivity.INTENT_POSITION, 3)
                .putExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME, "").putExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR, "");
        GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, open).setup().get();
        // The key arrives through MogaController, not onKeyDown; the result must then carry the
        // MOGA flag and the controller's own name.
        MogaController.sendKeyEvent("MOGA Pro", MogaController.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        TestHost.settle();
        Intent result = shadowOf(detect).getResultIntent();
        assertTrue(result.getBooleanExtra(GamePadKeyDetectActivity.INTENT_MOGA, false));
        assertEquals("MOGA Pro", result.getStringExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME));
        assertEquals(KeyEvent.KEYCODE_BUTTON_R1, result.getIntExtra(GamePadKeyDetectActivity.INTENT_KEYCODE, 0));
    }

    @Test
    public void aMappedKeyPressesItsButtonInTheGame() throws Exception {
        // The profile is saved directly, with button 4 bound to BUTTON_A for the device named "Pad
        // X".
        GamePadDevice device = new GamePadDevice(RuntimeEnvironment.getApplication());
        device.setName("Pad X");
        device.setDeviceName("Pad X");
        device.getButtons().get(4).keyCode = KeyEvent.KEYCODE_BUTTON_A;
        device.savePreferences(RuntimeEnvironment.getApplication());
        ActivityController<LiteEmuActivity> game = TestHost.startGame("Star Rally", false);
        com.dormevex.emulation.EmuView view = game.get().findViewById(R.id.game_emuview);

        // true means the game used the key.
        assertTrue(game.get().dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, mPad)));
        // A short sleep plus settle comes before the screen is read, so the press has time to show
        // in the next frame.
        Thread.sleep(100);
        TestHost.settle();
        // The test expects the pixel at (13, 147) to be opaque white (0xFFFFFFFF as ARGB) once the
        // mapped button is held.
        assertEquals(0xFFFFFFFF, view.createScreenBitmap().getPixel(13, 147));
        // a controller in use hides the on-screen pad
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(view, "mVPadEnabled"));
        // a key of no profile is not the pad's
        assertFalse(game.get().dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, mOther)));
        // The game's lifecycle is closed down so it does not outlive the test.
        game.pause().stop().destroy();
    }
}

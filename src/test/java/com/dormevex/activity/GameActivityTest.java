/*
 * Plays a generated GBA ROM in LiteEmuActivity and checks, by what it draws, that the pad,
 * pausing, sound queuing, the auto state, the battery RAM, state slots, screenshots, reset,
 * fast-forward and the controller options all work. Each test starts the game with
 * TestHost.startGame and ends it with finishGame. Input is given as touch events at the centres of
 * layout items, and keyLit reads single pixels from the emulator's screen bitmap. Sessions of the
 * rollback test call RomStateUtil.postClose by hand, as the library does once the game screen has
 * returned.
 */
package com.dormevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.TestHost;
import com.dormevex.emu.R;
import com.dormevex.emulation.EmuView;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.johngbalite.LiteEmuActivity;
import com.dormevex.layout.EmuLayout;
import com.dormevex.utils.RomStateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Relative to the external storage; storage() resolves it.
     */
    private static final File AUTO_STATE = new File("Dormevex/GBA/autostate/Star Rally.jga");
    /**
     * Set by each test's startGame and torn down by finishGame.
     */
    private ActivityController<LiteEmuActivity> mGame;

    @Before
    public void setUp() {
        TestHost.install();
    }

    private static File storage(File relative) {
        return new File(TestHost.storage(), relative.getPath());
    }

    private EmuView view() {
        return mGame.get().findViewById(R.id.game_emuview);
    }

    private Rect item(int item) {
        EmuLayout layout = ReflectionHelpers.getField(mGame.get(), "mLayout");
        return layout.getItemRect(item);
    }

    private void touch(int action, Rect rect) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0));
    }

    /**
     * Holds the key down for 50 ms before releasing it, then settles so the app's work after the
     * release is done.
     */
    private void tap(int item) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, item(item));
        Thread.sleep(50);
        touch(MotionEvent.ACTION_UP, item(item));
        TestHost.settle();
    }

    /** The last picture; waits a few frames first. */
    private Bitmap picture() throws InterruptedException {
        // Waits 100 ms so a few frames are drawn, then settles, so the bitmap reflects the input
        // just given.
        Thread.sleep(100);
        TestHost.settle();
        return view().createScreenBitmap();
    }

    /**
     * Reads one pixel on row 147 at an x that moves 19 px per key index: key 0 is at x 13, key 6
     * at 127 and key 8 at 165; a lit key is opaque white.
     */
    private static boolean keyLit(Bitmap picture, int key) {
        return picture.getPixel(13 + key * 19, 147) == 0xFFFFFFFF;
    }

    private void option(int itemId) {
        mGame.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
        TestHost.settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void finishGame() {
        mGame.pause().stop().destroy();
        TestHost.settle();
    }

    @Test
    public void theRomRunsAndItsPictureFollowsThePad() throws Exception {
        mGame = TestHost.startGame("Star Rally", true);
        assertTrue(EmuEngine.isOpened());
        // The name comes from the title that makeGbaRom wrote into the ROM header.
        assertEquals("STAR RALLY", EmuEngine.getCurROMName());
        Bitmap before = picture();
        assertFalse(keyLit(before, 0));
        long frames = EmuEngine.getTotalFrames();
        assertTrue(frames > 0);

        touch(MotionEvent.ACTION_DOWN, item(1));
        assertTrue(keyLit(picture(), 0));
        touch(MotionEvent.ACTION_UP, item(1));
        assertFalse(keyLit(picture(), 0));
        // the d-pad's left edge is Left
        Rect dpad = item(0);
        // A 4 px wide rectangle at the d-pad's left edge puts the touch at its left side, which
        // lights key 6.
        touch(MotionEvent.ACTION_DOWN, new Rect(dpad.left, dpad.centerY() - 1, dpad.left + 4, dpad.centerY() + 1));
        assertTrue(keyLit(picture(), 6));
        touch(MotionEvent.ACTION_UP, dpad);

        // without focus the game pauses
        mGame.windowFocusChanged(false);
        long paused = EmuEngine.getTotalFrames();
        Thread.sleep(100);
        assertEquals(paused, EmuEngine.getTotalFrames());
        mGame.windowFocusChanged(true);
        Thread.sleep(100);
        assertTrue(EmuEngine.getTotalFrames() > paused);
        // The clock view is taken before the screen is destroyed so it can still be checked
        // afterwards.
        TextView clock = ReflectionHelpers.getField(mGame.get().mInfoViews, "mTextViewClock");
        finishGame();
        assertFalse(EmuEngine.isOpened());
        // the clock stops with the screen
        clock.setText("");
        // The clock is cleared and the looper is run 6 seconds ahead; it stays empty only if no
        // update is still posted after destroy.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void lowLatencySoundIsQueuedAtTheAudioRate() throws Exception {
        // commit writes the preference at once, so it is in place before the game starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_audio_low_latency), true).commit();
        mGame = TestHost.startGame("Star Rally", true);
        long start = EmuEngine.getTotalFrames();
        Thread.sleep(500);
        long frames = EmuEngine.getTotalFrames() - start;
        // 60 frames a second once the six queued buffers are full
        assertTrue("" + frames, frames > 5 && frames < 60);
        assertTrue(com.dormevex.audioengine.AudioEngine.getBufferingCount() > 0);
        finishGame();
    }

    @Test
    public void theAutoStateAndBatteryRamAreSavedAndRolledBackOnExitWithoutSaving() throws Exception {
        File save = storage(new File("Dormevex/GBA/save/Star Rally.sav"));
        mGame = TestHost.startGame("Star Rally", true);
        // First session: one tap leaves 1 in byte 0 of the battery RAM, and the positive exit
        // button saves and returns RESULT_OK.
        tap(1);
        option(R.id.menu_game_exit);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertTrue(mGame.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mGame.get()).getResultCode());
        finishGame();
        // No rollback was requested, so postClose only clears the temp save dir and the auto state
        // (.jga and .jsa) and the .sav stay.
        RomStateUtil.postClose(RuntimeEnvironment.getApplication(), FileEx.fromPath(RuntimeEnvironment.getApplication(),
                TestHost.treeDocument("Dormevex", "Dormevex/game/Star Rally.gba")), 8);
        assertTrue(storage(AUTO_STATE).exists());
        assertTrue(storage(new File("Dormevex/GBA/autostate/Star Rally.jsa")).exists());
        byte[] kept = Files.readAllBytes(storage(AUTO_STATE).toPath());
        byte[] keptRam = Files.readAllBytes(save.toPath());
        assertEquals(1, keptRam[0]);

        // the second session loads it, plays on, and leaves without saving
        mGame = TestHost.startGame("Star Rally", true);
        // Second session: after the auto state loads, two more taps bring byte 0 to 3.
        tap(2);
        tap(1);
        option(R.id.menu_game_exit);
        // The message shows the play time as minutes and two-digit seconds, such as "Played 0:05".
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().matches("Exit the game\\? Played \\d+:\\d\\d"));
        // The neutral button exits without saving: the result is RESULT_CANCELED.
        dialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        TestHost.settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mGame.get()).getResultCode());
        finishGame();
        // Before postClose the .sav still holds this session's value, 3.
        assertEquals(3, Files.readAllBytes(save.toPath())[0]);
        RomStateUtil.postClose(RuntimeEnvironment.getApplication(), FileEx.fromPath(RuntimeEnvironment.getApplication(),
                TestHost.treeDocument("Dormevex", "Dormevex/game/Star Rally.gba")), 8);
        // postClose has copied back the previous files that the second startGame's preOpen backed
        // up, so both files are as the first session left them.
        assertArrayEquals(kept, Files.readAllBytes(storage(AUTO_STATE).toPath()));
        assertArrayEquals(keptRam, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void stateSlotsAreSavedLoadedUndoneAndDeleted() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        option(R.id.menu_game_save_state);
        Intent saveList = shadowOf(mGame.get()).getNextStartedActivityForResult().intent;
        ActivityController<StateListActivity> states = Robolectric.buildActivity(StateListActivity.class, saveList).setup();
        ListView list = states.get().findViewById(R.id.statelist_listview);
        // The save list shows ten slots; position 2 writes the files ending in 2, which the load
        // list names Slot 3.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Save state", states.get().getTitle().toString());
        list.performItemClick(null, 2, 2);
        // The list's result and data are handed back to the game by hand, as the system would
        // deliver them.
        shadowOf(mGame.get()).receiveResult(saveList, shadowOf(states.get()).getResultCode(), shadowOf(states.get()).getResultIntent());
        TestHost.settle();
        File slot3 = storage(new File("Dormevex/GBA/state/Star Rally.jg2"));
        assertTrue(slot3.exists());
        assertTrue(storage(new File("Dormevex/GBA/state/Star Rally.js2")).exists());

        // quick save and quick load use slot 1; a load keeps the state before it as the undo state
        tap(10);
        assertTrue(storage(new File("Dormevex/GBA/state/Star Rally.jg0")).exists());
        File undo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Star Rally.undo.tmp0");
        assertFalse(undo.exists());
        tap(11);
        assertTrue(undo.exists());
        // The undo file is deleted so the next check shows that the slot load writes it again.
        undo.delete();

        option(R.id.menu_game_load_state);
        Intent loadList = shadowOf(mGame.get()).getNextStartedActivityForResult().intent;
        states = Robolectric.buildActivity(StateListActivity.class, loadList).setup();
        list = states.get().findViewById(R.id.statelist_listview);
        // The load list has one more entry than the save list: Undo first, which moves Slot 3 to
        // position 3.
        assertEquals(11, list.getAdapter().getCount());
        TextView slotName = (TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.textView_state_name);
        assertEquals("Slot 3", slotName.getText().toString());
        list.performItemClick(null, 3, 3);
        shadowOf(mGame.get()).receiveResult(loadList, shadowOf(states.get()).getResultCode(), shadowOf(states.get()).getResultIntent());
        TestHost.settle();
        assertTrue(undo.exists());

        // the undo entry, first in load mode, goes back to the state before that load
        states = Robolectric.buildActivity(StateListActivity.class, loadList).setup();
        list = states.get().findViewById(R.id.statelist_listview);
        assertEquals("Undo", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_state_name)).getText().toString());
        list.performItemClick(null, 0, 0);
        // Picking Undo returns state_id -1.
        assertEquals(-1, shadowOf(states.get()).getResultIntent().getIntExtra("state_id", 0));
        // Toasts are reset so the null below shows that the undo load raised no toast.
        ShadowToast.reset();
        shadowOf(mGame.get()).receiveResult(loadList, shadowOf(states.get()).getResultCode(), shadowOf(states.get()).getResultIntent());
        TestHost.settle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // an empty slot cannot be loaded, and a deleted one is empty
        states = Robolectric.buildActivity(StateListActivity.class, loadList).setup();
        list = states.get().findViewById(R.id.statelist_listview);
        // Slot 5 was never saved, so clicking it leaves the list open.
        list.performItemClick(null, 5, 5);
        assertFalse(states.get().isFinishing());
        // A context menu delete at position 3 removes the Slot 3 files.
        org.robolectric.fakes.RoboMenuItem delete = new org.robolectric.fakes.RoboMenuItem(R.id.menu_statelist_delete) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 3, 3);
            }
        };
        states.get().onContextItemSelected(delete);
        assertFalse(slot3.exists());
        finishGame();
    }

    @Test
    public void aScreenshotIsSavedUnderPictures() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        option(R.id.menu_game_screenshot);
        File shot = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "johngbalite/Star Rally.png");
        // The latest toast text serves as the failure message if the file is missing.
        assertTrue(ShadowToast.getTextOfLatestToast(), shot.exists());
        option(R.id.menu_game_screenshot);
        // A second screenshot of the same ROM gets " (1)" added to its name, so the first one
        // stays.
        assertTrue(new File(shot.getParentFile(), "Star Rally (1).png").exists());
        finishGame();
    }

    @Test
    public void resetSpeedFastForwardAndTheControllerDialog() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        option(R.id.menu_game_reset);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        // Resetting also writes the undo file in the cache dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Star Rally.undo.tmp0").exists());

        option(R.id.menu_game_fastforward);
        // Row 4 of the fast-forward dialog sets the speed to 4.0 and stores it as the string
        // "4.0".
        dialog().getListView().performItemClick(null, 4, 4);
        TestHost.settle();
        com.dormevex.emulation.FrameStabilizer stabilizer = ReflectionHelpers.getField(mGame.get(), "mFrameStabilizer");
        assertEquals(4.0f, stabilizer.getSpeed(), 0);
        assertEquals("4.0", PreferenceManager.getDefaultSharedPreferences(mGame.get()).getString("other_ff_speed", null));
        // the fast-forward button toggles between normal and the chosen speed
        tap(12);
        assertEquals(1.0f, stabilizer.getSpeed(), 0);
        tap(12);
        assertEquals(4.0f, stabilizer.getSpeed(), 0);

        option(R.id.menu_game_controller);
        ListView rows = dialog().getListView();
        // Controller dialog rows used below: 0 hides the pad, 1 is Turbo A and 3 is the L and R
        // toggle.
        assertEquals("Turbo A", rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        touch(MotionEvent.ACTION_DOWN, item(1));
        boolean sawOn = false;
        boolean sawOff = false;
        // Thirty pictures taken 7 ms apart while A is held must show it both lit and unlit.
        for (int i = 0; i < 30; i++) {
            boolean lit = keyLit(view().createScreenBitmap(), 0);
            sawOn |= lit;
            sawOff |= !lit;
            Thread.sleep(7);
        }
        assertTrue("turbo A goes on and off while held", sawOn && sawOff);
        touch(MotionEvent.ACTION_UP, item(1));
        // with the L/R toggle a tap keeps L pressed until the next tap
        assertEquals("L and R toggle", rows.getAdapter().getItem(3));
        rows.performItemClick(null, 3, 3);
        // Item 5 lights key 8 and stays lit after the first tap; the second tap releases it.
        tap(5);
        assertTrue(keyLit(picture(), 8));
        tap(5);
        assertFalse(keyLit(picture(), 8));
        // hiding the pad leaves its buttons dead
        rows.performItemClick(null, 0, 0);
        touch(MotionEvent.ACTION_DOWN, item(2));
        assertFalse(keyLit(picture(), 1));
        finishGame();
    }

    @Test
    public void backAsksBeforeExitingAndCancelKeepsPlaying() throws Exception {
        mGame = TestHost.startGame("Star Rally", false);
        // the robolectric device has a touch screen
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, true);
        mGame.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.settle();
        // The back key opens the exit dialog; its negative button closes it and the game keeps
        // running.
        assertEquals("Exit and save", dialog().getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertFalse(mGame.get().isFinishing());
        finishGame();
    }
}

/*
 * Drives the layout editor with touch events dispatched to the frame's last child and reads item
 * rectangles from the activity's mLayout through reflection. The first test moves and resizes a
 * button by dragging, applies a size preset and checks that saving finishes the activity and
 * writes the layout to shared preferences. The second switches the pad off from the items menu,
 * resets the layout and sets the frame size.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dormevex.TestHost;
import com.dormevex.emu.R;
import com.dormevex.layout.EmuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
    /**
     * Set anew for every test by setUp.
     */
    private EditLayoutActivity mActivity;
    /**
     * The frame's last child, the view that takes the touch events in these tests.
     */
    private View mView;

    @Before
    public void setUp() {
        TestHost.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLayoutActivity.class).putExtra("Orientation", 1);
        ActivityController<EditLayoutActivity> controller = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup();
        TestHost.settle();
        mActivity = controller.get();
        ViewGroup frame = mActivity.findViewById(R.id.FrameLayout_main);
        mView = frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Returns a copy, so a Rect kept by a test stays as it was when taken, even after later edits.
     */
    private Rect rect(int item) {
        EmuLayout layout = ReflectionHelpers.getField(mActivity, "mLayout");
        return new Rect(layout.getItemRect(item));
    }

    /**
     * Both the down time and the event time are now; the meta state is 0.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One move is enough: the whole offset arrives in a single ACTION_MOVE before the release.
     */
    private void drag(float x, float y, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void menu(int itemId) {
        mActivity.onOptionsItemSelected(new RoboMenuItem(itemId));
        // Settling lets any work that the menu item starts finish before the test checks the
        // result.
        TestHost.settle();
    }

    @Test
    public void buttonsMoveInLayoutUnitsResizeAndTheLayoutIsSaved() {
        Rect a = rect(1);
        // Dragging by -37, -21 moves the button by -32, -16: 37 / 8 is 4 whole units (32 px) and
        // 21 / 8 is 2 (16 px).
        drag(a.exactCenterX(), a.exactCenterY(), -37, -21);
        // moves snap to whole 8 px units, towards zero
        assertEquals(new Rect(a.left - 32, a.top - 16, a.right - 32, a.bottom - 16), rect(1));

        // the handle of the selected button resizes it from the opposite corner
        Rect moved = rect(1);
        // The drag above selected the button, so mSelectedItem holds it and its handle rectangle.
        Rect handle = ReflectionHelpers.getField(ReflectionHelpers.getField(mView, "mSelectedItem"), "mHandleRect");
        // Dragging the handle 16 px up and left grows the button while its right and bottom edges
        // stay put; a 64 px width would become (64 + 16) / 8 * 8 = 80.
        drag(handle.exactCenterX(), handle.exactCenterY(), -16, -16);
        Rect resized = rect(1);
        assertEquals(moved.right, resized.right);
        assertEquals(moved.bottom, resized.bottom);
        // sizes are whole layout units too
        assertEquals((moved.width() + 16) / 8 * 8, resized.width());

        // a size preset from the button menu
        ReflectionHelpers.setField(mView, "mLongClickItem", ReflectionHelpers.getField(mView, "mSelectedItem"));
        // mLongClickItem is set by hand, as a long press would set it, so the preset applies to
        // the selected button.
        mActivity.onContextItemSelected(new RoboMenuItem(R.id.menu_editlayout_button_largest));
        // 60 * 1.4f gives 84 (or 83.99 truncated to 83), and either way rounding down to 8 px
        // units gives 80.
        assertEquals((int) (60 * 1.4f) / 8 * 8, rect(1).width());

        // Saving finishes the editor and stores each item under keys ending in its number, such as
        // left1 and type1.
        menu(R.id.menu_editlayout_save);
        assertTrue(mActivity.isFinishing());
        SharedPreferences saved = mActivity.getSharedPreferences("layout_default_portrait", Context.MODE_PRIVATE);
        assertEquals(rect(1).left, saved.getInt("left1", -1));
        assertEquals("a", saved.getString("type1", null));
    }

    @Test
    public void itemsResetAndFrameSizeOfTheMenu() {
        // Clicking the first row of the items dialog turns the virtual pad off.
        menu(R.id.menu_editlayout_items);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        EmuLayout layout = ReflectionHelpers.getField(mActivity, "mLayout");
        assertEquals(false, layout.isVpadEnabled());

        Rect a = rect(1);
        drag(a.exactCenterX(), a.exactCenterY(), -40, 0);
        // Row 2 of the reset dialog puts the moved button back at its first position and turns the
        // pad on again.
        menu(R.id.menu_editlayout_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(a, rect(1));
        assertEquals(true, layout.isVpadEnabled());

        Rect fit = rect(9);
        menu(R.id.menu_editlayout_frame_size);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // x1: the core's 240 x 160, centred where the fitted frame was
        assertEquals(240, rect(9).width());
        // A tolerance of 1 px allows for rounding when the 240 px frame is centred.
        assertEquals(fit.centerX(), rect(9).centerX(), 1);
    }
}

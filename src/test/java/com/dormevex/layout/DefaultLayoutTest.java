/*
 * Tests DefaultLayout's default rects for the pad and the screen, and its helpers that move, cut
 * and resize rects. layout fills a 16-entry array using the FLAGS of the full type.
 * assertFitsWithoutOverlap wants each PAD index non-empty, inside the view and apart from the
 * others, with 13 to 15 empty and 7 centred between 1 and 2.
 */
package com.dormevex.layout;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultLayoutTest {
    private static final int FLAGS = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL);
    /**
     * 7 and 9 are left out: 9 is checked as the screen rect and 7 only by its centre.
     */
    private static final int[] PAD = {0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 12};

    private static Rect[] layout(int w, int h, float density, int preset) {
        Rect[] rects = new Rect[16];
        new DefaultLayout().getDefaultLayout(rects, w, h, density, -1.0f, 0, preset, FLAGS);
        return rects;
    }

    private static void assertFitsWithoutOverlap(Rect[] rects, int w, int h) {
        for (int i : PAD) {
            assertFalse(i + " is empty", rects[i].isEmpty());
            assertTrue(i + " is outside", new Rect(0, 0, w, h).contains(rects[i]));
            for (int j : PAD) {
                // Rect.intersects needs shared area, so rects that only touch at an edge pass.
                assertTrue(i + " overlaps " + j, i == j || !Rect.intersects(rects[i], rects[j]));
            }
        }
        // no X, Y or Y+B on a GBA; A+B between A and B
        assertTrue(rects[13].isEmpty() && rects[14].isEmpty() && rects[15].isEmpty());
        // Integer halves: centres 100 and 301 give 200.
        assertEquals((rects[1].centerX() + rects[2].centerX()) / 2, rects[7].centerX());
    }

    @Test
    public void portraitPutsTheScreenOnTopAndThePadBelowEvenOnSmallScreens() {
        for (int[] size : new int[][] {{320, 420}, {1080, 2200}}) {
            float density = size[0] / 360f;
            Rect[] rects = layout(size[0], size[1], density, 4);
            // Full width, two thirds high: 1080 gives 720, and 320 gives 213 after integer
            // division.
            assertEquals(new Rect(0, 0, size[0], size[0] * 2 / 3), rects[9]);
            assertFitsWithoutOverlap(rects, size[0], size[1]);
            for (int i : PAD) assertTrue(rects[i].top >= rects[9].bottom);
        }
    }

    @Test
    public void landscapeCentresTheScreenUnderThePad() {
        Rect[] rects = layout(2200, 1080, 2.75f, 2);
        // 1620 by 1080 is 3:2; centred in 2200, that leaves 290 on each side, from 290 to 1910.
        assertEquals(new Rect(290, 0, 1910, 1080), rects[9]);
        assertFitsWithoutOverlap(rects, 2200, 1080);
    }

    @Test
    public void frameSizesFitOrMultiplyThePicture() {
        DefaultLayout layout = new DefaultLayout();
        assertEquals(new Rect(0, 0, 480, 320), layout.getGameFrameSize(480, 900, 2.0f, 0, FLAGS));
        // too large for the view: fitted instead
        assertEquals(new Rect(0, 0, 480, 320), layout.getGameFrameSize(480, 900, 4.0f, 0, FLAGS));
        assertEquals(new Rect(0, 0, 480, 360), layout.getGameFrameSize(480, 900, -1.0f, 1, FLAGS));
    }

    @Test
    public void rectsAreKeptInTheViewAndSizesSnapToUnitsFromTheFixedCorner() {
        Rect outside = new Rect(-10, 90, 30, 130);
        DefaultLayout.reviseRect(100, 100, outside);
        // Moved, not shrunk: right by 10 and up by 30, keeping 40 by 40.
        assertEquals(new Rect(0, 60, 40, 100), outside);
        Rect wide = new Rect(0, 0, 300, 20);
        DefaultLayout.reviseRect(100, 100, wide);
        assertEquals(new Rect(0, 0, 100, 20), wide);

        Rect a = new Rect(100, 100, 170, 165);
        DefaultLayout.reviseSize(a, 1, 2 | 8, 8, 1.0f);
        // Right and bottom stay while 70 by 65 snaps down to 64 by 64 in units of 8: left is 170 -
        // 64 = 106 and top is 165 - 64 = 101.
        assertEquals(new Rect(106, 101, 170, 165), a);
        Rect tiny = new Rect(0, 0, 2, 2);
        DefaultLayout.reviseSize(tiny, 1, 1 | 4, 8, 1.0f);
        // With flags 1 | 4, top and left stay, and a 2 by 2 rect grows to 16 by 16.
        assertEquals(new Rect(0, 0, 16, 16), tiny);

        Rect out = new Rect(1, 1, 2, 2);
        new DefaultLayout().getCustomABYB(new Rect(), new Rect(0, 0, 10, 10), out);
        // out is overwritten, not kept, when the first rect is empty.
        assertTrue(out.isEmpty());
    }
}

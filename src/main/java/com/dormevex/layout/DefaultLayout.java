package com.dormevex.layout;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

/**
 * The default places and sizes of the 16 layout items. Items: 0 d-pad, 1 A, 2 B, 3 start,
 * 4 select, 5 L, 6 R, 7 A+B, 8 menu, 9 screen, 10 quick save, 11 quick load, 12 fast-forward,
 * 13 X, 14 Y, 15 Y+B. Portrait puts the screen at the top and the pad below it; landscape centres
 * the screen and lays the pad over it.
 */
public class DefaultLayout {
    public static final String[] ITEM_NAME = {
            "dpad", "a", "b", "start", "select", "l", "r", "ab",
            "menu", "screen", "quicksave", "quickload", "fastforward", "x", "y", "yb",
    };

    // Sizes in dp at the normal preset (2)
    private static final int[][] ITEM_SIZE_DP = {
            {136, 136}, {60, 60}, {60, 60}, {56, 24}, {56, 24}, {80, 36}, {80, 36}, {30, 30},
            {40, 40}, {0, 0}, {40, 40}, {40, 40}, {40, 40}, {60, 60}, {60, 60}, {30, 30},
    };
    // smallest, small, normal, large, largest
    private static final float[] PRESET_SCALE = {0.6f, 0.8f, 1.0f, 1.2f, 1.4f};

    private static final int MARGIN_DP = 8;

    public static boolean flagOn(int flags, int bit) {
        return (flags & bit) != 0;
    }

    public void getDefaultLayout(Rect[] rects, int w, int h, float density, float frameScale, int aspect, int padSize, int flags) {
        int m = (int) (MARGIN_DP * density);
        boolean landscape = w > h;

        Rect frame = getGameFrameSize(w, h, frameScale, aspect, flags);
        int frameTop = landscape ? (h - frame.height()) / 2 : 0;
        Rect[] size = new Rect[rects.length];
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] == null) rects[i] = new Rect();
            rects[i].setEmpty();
            size[i] = getItemDefaultSize(i, padSize, density, flags);
        }
        rects[9].set((w - frame.width()) / 2, frameTop, (w + frame.width()) / 2, frameTop + frame.height());

        // The pad's rows (and in portrait its three rows below the screen) must fit the view:
        // smaller buttons when they do not
        int top = landscape ? m : rects[9].bottom + m;
        int[][] rows = landscape ? new int[][] {{0, 4, 3, 2, 1}, {5, 10, 11, 8, 12, 6}}
                : new int[][] {{0, 2, 1}, {5, 4, 3, 6}, {10, 11, 8, 12}};
        float fit = 1.0f;
        for (int[] row : rows) {
            int need = 0;
            for (int i : row) need += size[i].width();
            fit = Math.min(fit, (float) (w - (row.length + 1) * m) / need);
        }
        int height = size[5].height() + size[0].height() + (landscape ? 0 : size[8].height());
        fit = Math.min(fit, (float) (h - top - (landscape ? 2 : 3) * m) / height);
        if (fit < 1.0f) {
            for (Rect r : size) {
                r.right = (int) (r.right * Math.max(0.1f, fit));
                r.bottom = (int) (r.bottom * Math.max(0.1f, fit));
            }
        }

        // d-pad bottom left; A right and raised, B to its lower left; X and Y above them
        place(rects[0], size[0], m, h - m - size[0].height());
        place(rects[1], size[1], w - m - size[1].width(), h - m - size[2].height() / 2 - size[1].height());
        place(rects[2], size[2], rects[1].left - m - size[2].width(), h - m - size[2].height());
        if (flagOn(flags, EmuEngine.FLAG_BUTTON_XY)) {
            place(rects[13], size[13], rects[1].left, rects[1].top - m - size[13].height());
            place(rects[14], size[14], rects[2].left, rects[2].top - m - size[14].height());
        }

        // L and R at the sides of the first row; select and start between them in portrait,
        // at the bottom centre in landscape
        if (flagOn(flags, EmuEngine.FLAG_BUTTON_LR)) {
            place(rects[5], size[5], m, top);
            place(rects[6], size[6], w - m - size[6].width(), top);
        }
        int startTop = landscape ? h - m - size[3].height() : top;
        place(rects[4], size[4], w / 2 - m / 2 - size[4].width(), startTop);
        place(rects[3], size[3], w / 2 + m / 2, startTop);

        // quick save, quick load, menu and fast-forward in a centred row
        int rowTop = landscape ? top : top + Math.max(size[5].height(), size[3].height()) + m;
        int rowWidth = size[10].width() + size[11].width() + size[8].width() + size[12].width() + 3 * m;
        place(rects[10], size[10], (w - rowWidth) / 2, rowTop);
        place(rects[11], size[11], rects[10].right + m, rowTop);
        place(rects[8], size[8], rects[11].right + m, rowTop);
        place(rects[12], size[12], rects[8].right + m, rowTop);

        getCustomABYB(rects[1], rects[2], rects[7]);
        getCustomABYB(rects[14], rects[2], rects[15]);
        for (Rect rect : rects) {
            reviseRect(w, h, rect);
        }
    }

    private static void place(Rect rect, Rect size, int left, int top) {
        rect.set(left, top, left + size.width(), top + size.height());
    }

    /** A half-size button on the midpoint of the two, or nothing when either is missing. */
    public void getCustomABYB(Rect a, Rect b, Rect out) {
        if (a.isEmpty() || b.isEmpty()) {
            out.setEmpty();
            return;
        }
        int half = Math.min(a.width(), b.width()) / 4;
        int cx = (a.centerX() + b.centerX()) / 2;
        int cy = (a.centerY() + b.centerY()) / 2;
        out.set(cx - half, cy - half, cx + half, cy + half);
    }

    /** Moves the rect inside w x h, and cuts it to that size when larger. */
    public static void reviseRect(int w, int h, Rect rect) {
        if (rect.isEmpty()) return;
        if (rect.width() > w) {
            rect.left = 0;
            rect.right = w;
        } else if (rect.left < 0) {
            rect.offset(-rect.left, 0);
        } else if (rect.right > w) {
            rect.offset(w - rect.right, 0);
        }
        if (rect.height() > h) {
            rect.top = 0;
            rect.bottom = h;
        } else if (rect.top < 0) {
            rect.offset(0, -rect.top);
        } else if (rect.bottom > h) {
            rect.offset(0, h - rect.bottom);
        }
    }

    /**
     * The game frame at the given scale: -1 (or any scale that does not fit) fits the view,
     * 1 to 4 multiply the core's picture. Aspect 0 keeps the picture's ratio, 1 is 4:3.
     */
    public Rect getGameFrameSize(int w, int h, float scale, int aspect, int flags) {
        int type = flagOn(flags, EmuEngine.FLAG_KEEP_DEFRES) ? EmuEngine.EMU_BITMAP_TYPE_DEF : EmuEngine.EMU_BITMAP_TYPE_CUR;
        int bw = EmuEngine.getBitmapWidth(type);
        int bh = EmuEngine.getBitmapHeight(type);
        float ratio = aspect == 1 ? 4.0f / 3.0f : (float) bw / bh;
        int fh = (int) (bh * scale);
        int fw = (int) (fh * ratio);
        if (scale <= 0 || fw > w || fh > h) {
            fw = w;
            fh = (int) (w / ratio);
            if (fh > h) {
                fh = h;
                fw = (int) (h * ratio);
            }
        }
        return new Rect(0, 0, fw, fh);
    }

    /**
     * Snaps the size to whole layout units between half the smallest preset and twice the largest,
     * keeping the fixed corner (bits: 1 left, 2 right, 4 top, 8 bottom) in place.
     */
    public static void reviseSize(Rect rect, int item, int fixedCorner, int unit, float density) {
        Rect min = getItemDefaultSize(item, 0, density, 0);
        Rect max = getItemDefaultSize(item, PRESET_SCALE.length - 1, density, 0);
        int w = snap(rect.width(), min.width() / 2, max.width() * 2, unit);
        int h = snap(rect.height(), min.height() / 2, max.height() * 2, unit);
        if ((fixedCorner & 2) != 0) {
            rect.left = rect.right - w;
        } else {
            rect.right = rect.left + w;
        }
        if ((fixedCorner & 8) != 0) {
            rect.top = rect.bottom - h;
        } else {
            rect.bottom = rect.top + h;
        }
    }

    private static int snap(int value, int min, int max, int unit) {
        value = Math.max(min, Math.min(max, value));
        return unit > 0 ? Math.max(unit, value / unit * unit) : value;
    }

    public static Rect getItemDefaultSize(int item, int preset, float density, int flags) {
        float scale = PRESET_SCALE[Math.max(0, Math.min(PRESET_SCALE.length - 1, preset))] * density;
        return new Rect(0, 0, (int) (ITEM_SIZE_DP[item][0] * scale), (int) (ITEM_SIZE_DP[item][1] * scale));
    }
}

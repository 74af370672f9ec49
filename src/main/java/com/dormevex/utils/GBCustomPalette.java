package com.dormevex.utils;

import com.dormevex.engine.EmuEngine;

/**
 * The Game Boy palettes of the palette setting. Index 0 keeps the core's own colours; the others
 * give the background, both sprite layers and the darkest shade.
 */
public class GBCustomPalette {
    private static final int[][] PALETTES = {
            {0xffffff, 0xffffff, 0xffffff, 0x000000},   // original
            {0xe0f8d0, 0x88c070, 0x346856, 0x081820},   // green
            {0xfff6d3, 0xf9a875, 0xeb6b6f, 0x7c3f58},   // sepia
            {0xf0f0f0, 0xa0a0a0, 0x505050, 0x000000},   // gray
    };

    public static void setColor(int palette) {
        if (palette <= 0 || palette >= PALETTES.length) {
            EmuEngine.setGBCCustomPalette(false, 0, 0, 0, 0);
            return;
        }
        int[] p = PALETTES[palette];
        EmuEngine.setGBCCustomPalette(true, p[0], p[1], p[2], p[3]);
    }
}

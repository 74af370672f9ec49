/*
 * Robolectric tests of EmuEngine's static helpers on GBA files that TestHost writes under its
 * storage. They cover recognising a ROM from its header, the type and flag constants, save states
 * that only load into the ROM they came from, closing the ROM's file descriptor, and line-by-line
 * cheat code checks in EmuCheat. The name getters and the state calls act on one current ROM, so
 * tearDown closes it after every test.
 */
package com.dormevex.engine;

import android.content.Context;

import com.dormevex.TestHost;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.fileutils.FileEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** EmuEngine's wrappers over the core (its stand-in here) on GBA files made for the test. */
@RunWith(RobolectricTestRunner.class)
public class EmuEngineTest {
    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        TestHost.install();
        mContext = RuntimeEnvironment.getApplication();
        // Test ROMs go into a roms folder under TestHost's storage, and file turns a name in that
        // folder into a FileEx.
        mDir = new File(TestHost.storage(), "roms");
    }

    @After
    public void tearDown() {
        // Tests that never open a ROM still reach this call, so closeROM must cope with nothing
        // being open.
        EmuEngine.closeROM(mContext);
    }

    private FileEx file(String name) {
        return FileEx.fromPath(mContext, new File(mDir, name).getPath());
    }

    @Test
    public void romsAreKnownByTheirHeader() throws Exception {
        TestHost.makeGbaRom(new File(mDir, "good.gba"), "GOOD", 0x1000);
        // The good ROM is read back and changed one byte at a time. One byte is incremented for
        // badcheck and then restored before another is zeroed for nofixed, so each bad copy
        // differs from the good one in exactly one place.
        byte[] rom = Files.readAllBytes(new File(mDir, "good.gba").toPath());
        rom[0xBD]++;
        TestHost.write(new File(mDir, "badcheck.gba"), rom);
        rom[0xBD]--;
        rom[0xB2] = 0;
        TestHost.write(new File(mDir, "nofixed.gba"), rom);
        // A file of 0xBF zero bytes must give type 0, the same result as a file that does not
        // exist.
        TestHost.write(new File(mDir, "short.gba"), new byte[0xBF]);

        assertEquals(EmuEngine.ROM_TYPE_GBA, EmuEngine.getROMType(mContext, file("good.gba")));
        assertTrue(EmuEngine.isROM(mContext, file("good.gba")));
        assertTrue(EmuEngine.isROM2(mContext, file("good.gba"), EmuEngine.ROM_TYPE_GBA));
        assertFalse(EmuEngine.isROM2(mContext, file("good.gba"), EmuEngine.ROM_TYPE_NES));
        // The size reported must be the 0x1000 length that was passed to makeGbaRom.
        assertEquals(0x1000, EmuEngine.getROMSize(mContext, file("good.gba")));
        assertEquals(0, EmuEngine.getROMType(mContext, file("badcheck.gba")));
        assertEquals(0, EmuEngine.getROMType(mContext, file("nofixed.gba")));
        assertEquals(0, EmuEngine.getROMType(mContext, file("short.gba")));
        assertEquals(0, EmuEngine.getROMType(mContext, file("missing.gba")));
        // openROM must refuse a file that fails recognition, and must also refuse a good ROM when
        // the cache directory path is null.
        assertFalse(EmuEngine.openROM(mContext, file("badcheck.gba"), mContext.getCacheDir().getPath()));
        assertFalse(EmuEngine.openROM(mContext, file("good.gba"), null));
    }

    @Test
    public void typeFlagsAndNames() {
        assertEquals(EmuEngine.ROM_TYPE_GBA, EmuEngine.getSupportedRomType());
        // FLAG_TYPE_FULL must expand to the GBA type combined with FLAG_BUTTON_LR, while 0x03
        // yields no flags at all.
        assertEquals(EmuEngine.ROM_TYPE_GBA | EmuEngine.FLAG_BUTTON_LR, EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL));
        assertEquals(0, EmuEngine.getSpecFlags(0x03));
        assertTrue(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_LR));
        assertFalse(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_XY));
        assertEquals("SNES", EmuEngine.getTypeName(EmuEngine.ROM_TYPE_SFC));
        // A type value with no known name gives null rather than an empty string.
        assertEquals(null, EmuEngine.getTypeName(0x0C));
        assertEquals(1, EmuEngine.getSupportedRomTypeCount());
    }

    @Test
    public void statesLoadOnlyIntoTheRomTheyCameFrom() throws Exception {
        TestHost.makeGbaRom(new File(mDir, "one.gba"), "ONE", 0x1000);
        TestHost.makeGbaRom(new File(mDir, "two.gba"), "TWO", 0x1000);
        assertTrue(EmuEngine.openROM(mContext, file("one.gba"), mContext.getCacheDir().getPath()));
        // The two name getters differ: ONE without an extension, and the file name one.gba with
        // it.
        assertEquals("ONE", EmuEngine.getCurROMName());
        assertEquals("one.gba", EmuEngine.getCurROMNameExt());
        assertTrue(EmuEngine.saveState(mContext, file("one.state")));
        assertTrue(EmuEngine.loadState(mContext, file("one.state")));
        assertFalse(EmuEngine.loadState(mContext, file("missing.state")));

        EmuEngine.closeROM(mContext);
        // the ROM's descriptor is held while it is open, and closed with it
        int files = new File("/proc/self/fd").list().length;
        assertTrue(EmuEngine.openROM(mContext, file("two.gba"), mContext.getCacheDir().getPath()));
        // A state saved from one.gba must be rejected by two.gba, even though both are valid ROMs
        // of the same size.
        assertFalse(EmuEngine.loadState(mContext, file("one.state")));
        EmuEngine.closeROM(mContext);
        assertEquals(files, new File("/proc/self/fd").list().length);
    }

    @Test
    public void aCheatCodeIsValidOnlyWhenEachOfItsLinesIs() {
        // Lines may end with CRLF or LF and blank lines are accepted, and both the colon form and
        // the space form pass. A single line in neither form makes the whole code invalid.
        assertTrue(EmuCheat.isValidCheatCode("02000000:FF\r\n\n01234567 89AB"));
        assertFalse(EmuCheat.isValidCheatCode("02000000:FF\nnonsense"));
        // Lines are counted from zero across CRLF breaks: index 1 of "A\r\nB" is B, and index 2,
        // past the last line, is null.
        assertEquals("B", EmuCheat.getStringLine("A\r\nB", 1));
        assertEquals(null, EmuCheat.getStringLine("A\r\nB", 2));
    }
}

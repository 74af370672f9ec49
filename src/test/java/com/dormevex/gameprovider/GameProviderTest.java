/*
 * Tests the app's game content provider as another app would see it. setUp writes two ROM files
 * with header titles and lengths, saves both as the ROM list under the number 8, and marks one a
 * favourite. Only then does it register GameProvider under AUTHORITY, so the resolver reaches it.
 * The first test lists type folders and their ROMs through FileEx, then queries, types and opens
 * one ROM by its URI, and expects unknown paths and types to give null. The second asks for a
 * rescan through update.
 */
package com.dormevex.gameprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.dormevex.TestHost;
import com.dormevex.activity.RomListActivity;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameProviderTest {
    private static final String AUTHORITY = "com.dormevex.johngbalite.gameprovider";
    private ContentResolver mResolver;
    private FileEx mStar;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        TestHost.grantDataDir();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The last argument is the file's length: the first test expects 0x4000 back as both the
        // size column and the descriptor's size.
        TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/game/Star Rally.gba"), "STAR RALLY", 0x4000);
        TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/game/Moon Quest.gba"), "MOON QUEST", 0x2000);
        // The path of mStar is what the ROM URIs below carry, encoded, after the type folder.
        mStar = FileEx.fromPath(app, TestHost.treeDocument("Dormevex", "Dormevex/game/Star Rally.gba"));
        FileEx moon = FileEx.fromPath(app, TestHost.treeDocument("Dormevex", "Dormevex/game/Moon Quest.gba"));
        RomListPreferences.saveRomList(app, 8, new ArrayList<>(Arrays.asList(mStar, moon)));
        RomListPreferences.addToFavorites(app, mStar, 8);
        Robolectric.setupContentProvider(GameProvider.class, AUTHORITY);
        mResolver = app.getContentResolver();
    }

    @Test
    public void anotherAppListsTheRomsByTypeAndReadsThem() throws Exception {
        // through the app's own client: the root holds one folder a type, each its ROMs
        FileEx[] types = FileEx.fromGameProvider(RuntimeEnvironment.getApplication(), "com.dormevex.johngbalite").listFiles();
        assertEquals(1, types.length);
        assertEquals("GBA", types[0].getName());
        assertTrue(types[0].isDirectory());
        FileEx[] roms = types[0].listFiles();
        assertEquals(2, roms.length);

        // Uri.encode escapes the slashes and the colon of the path, so the whole path stays one
        // segment after /GBA/.
        Uri star = Uri.parse("content://" + AUTHORITY + "/GBA/" + Uri.encode(mStar.getPath()));
        assertEquals("application/octet-stream", mResolver.getType(star));
        try (Cursor cursor = mResolver.query(star, new String[] {Document.COLUMN_SIZE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0x4000, cursor.getLong(0));
        }
        try (ParcelFileDescriptor fd = mResolver.openFileDescriptor(star, "r")) {
            assertEquals(0x4000, fd.getStatSize());
        }
        // Writing is refused with null rather than with an exception.
        assertNull(mResolver.openFileDescriptor(star, "w"));
        // unknown paths and types are not there
        assertNull(mResolver.getType(Uri.parse("content://" + AUTHORITY + "/GBA/" + Uri.encode("primary:Dormevex/game/None.gba"))));
        // An unknown type folder gives a null cursor, not an empty one.
        assertNull(mResolver.query(Uri.parse("content://" + AUTHORITY + "/NES"), new String[] {Document.COLUMN_DOCUMENT_ID}, null, null, null));
    }

    @Test
    public void aRescanIsAskedThroughUpdate() {
        // Checked false first, so the true below comes from update and not from setUp.
        assertFalse(RomListActivity.getRescan(RuntimeEnvironment.getApplication()));
        assertEquals(1, mResolver.update(Uri.parse("content://" + AUTHORITY + "/rescan"), null, null, null));
        assertTrue(RomListActivity.getRescan(RuntimeEnvironment.getApplication()));
        // Any other path is no rescan request and counts zero rows.
        assertEquals(0, mResolver.update(Uri.parse("content://" + AUTHORITY + "/GBA"), null, null, null));
    }
}

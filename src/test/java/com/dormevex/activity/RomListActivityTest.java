/*
 * Robolectric tests for the ROM library screen. They cover first-run granting of the data folder,
 * scanning, search and view types, the drawer's favourites and history, importing, renaming,
 * deleting, ROM info, handing off to the sync app, the options menu, and the legacy-storage path.
 * setUp writes two GBA ROMs of known size into two different folders under storage. start() builds
 * and settles the activity; library() grants the data folder first, so most tests begin with both
 * ROMs already scanned. The helpers give the grid a fixed size so its rows exist, and drive
 * dialogs, context menus and options the way a user would, each step followed by TestHost.settle
 * before anything is checked.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dormevex.TestHost;
import com.dormevex.emu.R;
import com.dormevex.johngbalite.LiteEmuActivity;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.RomListPreferences;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
    /**
     * Package name under which installSyncApp registers the sync app; the sync tests match started
     * components against it.
     */
    private static final String SYNC_APP = "com.dormevex.dbxsync";
    /**
     * Kept so tests can recreate or pause the screen and answer its document pickers.
     */
    private ActivityController<RomListActivity> mController;
    /**
     * 0x4000 bytes under Dormevex/game; 16384 / 1024 is the "16.0 KB" the info test expects.
     */
    private File mStar;
    /**
     * 0x8000 bytes under Dormevex/GBA/game, a second folder that the scan must also find.
     */
    private File mMoon;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        mStar = TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/game/Star Rally.gba"), "STAR RALLY", 0x4000);
        mMoon = TestHost.makeGbaRom(new File(TestHost.storage(), "Dormevex/GBA/game/Moon Quest.gba"), "MOON QUEST", 0x8000);
    }

    private RomListActivity start() {
        // setup() takes the activity through create, start and resume; the settle that follows
        // lets the work queued at startup finish before the test looks.
        mController = Robolectric.buildActivity(RomListActivity.class).setup();
        TestHost.settle();
        return mController.get();
    }

    /** The library after the first run: the data folder granted and scanned. */
    private RomListActivity library() {
        // Granting comes before start(), so the activity is created with the data folder already
        // granted.
        TestHost.grantDataDir();
        return start();
    }

    private GridView list(RomListActivity activity) {
        // The list fragment's root view is the GridView.
        GridView list = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.romlist_romlist).getView();
        // A fixed 320×470 measure and layout makes the grid create its child rows; without a
        // layout getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    private static String name(GridView list, int row) {
        // Reads the name from a laid-out child, so it needs list() to have run first.
        return ((TextView) list.getChildAt(row).findViewById(R.id.romlist_item_name)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The latest dialog shown anywhere; the cast fails if that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first view of the given type, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void choose(AlertDialog dialog, int position) {
        // The click passes a null view; only the position matters to the dialog's list.
        dialog.getListView().performItemClick(null, position, 0);
        TestHost.settle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.settle();
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    private void contextMenu(RomListActivity activity, int row, int itemId) {
        // The long press opens the context menu as a dialog whose list items are the MenuItems;
        // the item with the wanted id is picked by its position.
        list(activity).getChildAt(row).performLongClick();
        TestHost.settle();
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                choose(dialog(), i);
                return;
            }
        }
        // Fails the test when the menu lacks the item.
        throw new AssertionError("no such item");
    }

    private void option(RomListActivity activity, int itemId) {
        // Options are clicked through the activity's shadow, so the toolbar does not have to be
        // laid out.
        shadowOf(activity).clickMenuItem(itemId);
        TestHost.settle();
    }

    /** An auto state's picture, which is the ROM's row picture. */
    private static void picture(String rom, int width, int height) throws Exception {
        // Writes a blank PNG of the given size where the ROM's auto state picture is read from.
        File picture = new File(TestHost.storage(), "Dormevex/GBA/autostate/" + rom + ".jsa");
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Builds a fresh row view and takes its image's bitmap; this fails with a ClassCastException
     * if the drawable is not a BitmapDrawable.
     */
    private static android.graphics.Bitmap rowPicture(GridView rows, int row) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) rows.getAdapter()
                .getView(row, null, rows).findViewById(R.id.romlist_item_image)).getDrawable()).getBitmap();
    }

    /** The storage's provider, noting the threads that write through it. */
    public static class WatchedStorage extends com.android.externalstorage.ExternalStorageProvider {
        /**
         * Static, so threads noted during the import stay readable after the provider call
         * returns; any mode containing "w" counts, such as "w", "rw" or "wt".
         */
        static final java.util.List<Thread> sWriters = new java.util.ArrayList<>();

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            if (mode.contains("w")) sWriters.add(Thread.currentThread());
            return super.openFile(uri, mode);
        }
    }

    private static void installSyncApp(int versionCode) {
        // A minimal package record: a name and a version code, with application info carrying the
        // same package.
        PackageInfo info = new PackageInfo();
        info.packageName = SYNC_APP;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = SYNC_APP;
        // The version code lets tests install the app at different versions (2000 and 1000 below)
        // and see how the screen reacts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startShowsTheLibraryWithItsDrawer() throws Exception {
        // an auto state's picture is the row's picture; a ROM without one gets its system's circle
        picture("Moon Quest", 24, 16);
        RomListActivity activity = library();
        GridView rows = list(activity);
        // Row 0 is built once and settled before rowPicture builds it again, so the second build
        // can show the loaded picture.
        rows.getAdapter().getView(0, null, rows);
        TestHost.settle();
        assertEquals(24, rowPicture(rows, 0).getWidth());
        // Star Rally has no picture, so its row shows a 32-pixel-wide image instead.
        assertEquals(32, rowPicture(rows, 1).getWidth());

        assertEquals("All games", activity.getTitle().toString());
        GridView list = list(activity);
        // Both scanned ROMs are listed, and Moon Quest comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Moon Quest", name(list, 0));
        assertNotNull(activity.findViewById(R.id.toolbar));
        Menu drawer = ((NavigationView) activity.findViewById(R.id.romlist_nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.menu_romlist_type_favorites).isVisible());
        // one system only: no per-system entries; and no purchase can start here
        assertNull(drawer.findItem(R.id.menu_romlist_type_gba));
        assertFalse(drawer.findItem(R.id.menu_purchase).isVisible());
    }

    @Test
    public void firstRunCreatesThenOpensTheDataFolder() {
        // With the ROM and the whole Dormevex tree gone, the start has no data folder to find.
        new File(TestHost.storage(), "Dormevex/game/Star Rally.gba").delete();
        TestHost.deleteTree(new File(TestHost.storage(), "Dormevex"));
        start();
        // turned while the dialog shows, the new screen asks again
        Dialog first = dialog();
        // The dialog is captured before recreate so the test can show that the new activity shows
        // a dialog of its own.
        mController.recreate();
        TestHost.settle();
        assertFalse(first == dialog());
        assertEquals("Create the data folder", text(dialog(), com.dormevex.common.R.id.textViewTitle));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        // A peek, not a take, so answerPicker can still answer this same request.
        Intent picker = shadowOf(mController.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Dormevex", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Answering with "Dormevex" creates the folder.
        TestHost.answerPicker(mController, "Dormevex");
        TestHost.settle();

        // a made folder is not a grant yet: the app asks to open it
        assertEquals("Open the data folder", text(dialog(), com.dormevex.common.R.id.textViewTitle));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        TestHost.answerPicker(mController, "Dormevex");
        TestHost.settle();
        // The grant is stored as a tree URI on the primary volume; '%3A' is the URL-encoded ':'.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADormevex",
                PreferenceManager.getDefaultSharedPreferences(mController.get()).getString("SaveBasePath", null));
        // the first scan follows, and finds nothing yet
        assertEquals(mController.get().getString(R.string.msg_romlist_not_found), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anotherFolderThanTheDataFolderIsRefused() {
        // "Games" exists beside the data folder, so picking it is a real folder that still is not
        // the data folder.
        new File(TestHost.storage(), "Games").mkdirs();
        start();
        click(dialog(), Dialog.BUTTON_POSITIVE);
        TestHost.answerPicker(mController, "Games");
        TestHost.settle();
        assertEquals(mController.get().getString(com.dormevex.common.R.string.grant_message_change_location), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves no stored grant.
        assertNull(PreferenceManager.getDefaultSharedPreferences(mController.get()).getString("SaveBasePath", null));
    }

    @Test
    public void legacyStorageAsksForThePermissionThenTellsWhenFilesCannotBeRead() {
        // With legacy storage reported, the app asks for the write permission instead of a folder
        // grant.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        RomListActivity activity = start();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, a second start gets past the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        String notice = RuntimeEnvironment.getApplication().getString(R.string.msg_legacy_storage);
        // All shown dialogs are searched, not only the latest, since more than one may be up.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
                && notice.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
    }

    @Test
    public void settingsOfTheLegacyAppAreWipedWithANotice() {
        // A legacy-app setting seeded before the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("RomList_Path0", "/sdcard").commit();
        RomListActivity activity = library();
        // Its presence makes the screen start UpdateActivity and remove the key.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("RomList_Path0"));

        // UpdateActivity is built from the started intent and shows the notice; confirming it
        // finishes the activity.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Dormevex GBA Lite was updated"));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());
    }

    @Test
    public void scanListsTheRomsAndTheListFiltersAndChangesItsView() throws Exception {
        // 512 zero bytes under a .gba name and a text file: neither is listed, as the count of 2
        // shows.
        TestHost.write(new File(TestHost.storage(), "Dormevex/game/Broken.gba"), new byte[0x200]);
        TestHost.write(new File(TestHost.storage(), "Dormevex/game/notes.txt"), "notes".getBytes());
        picture("Moon Quest", 16, 16);
        RomListActivity activity = library();
        assertEquals(2, list(activity).getAdapter().getCount());
        // 8 is the same type value the game intent carries as "Type" in the sync test below.
        assertTrue(RomListPreferences.isExistFile(activity, 8, "Star Rally.gba"));
        assertFalse(RomListPreferences.isExistFile(activity, 8, "Broken.gba"));

        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Expanding the search item creates its SearchView; settle runs before the query is set.
        menu.findItem(R.id.menu_romlist_search).expandActionView();
        TestHost.settle();
        ((SearchView) menu.findItem(R.id.menu_romlist_search).getActionView()).setQuery("rally", false);
        GridView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Star Rally", name(list, 0));
        // Collapsing the search clears the filter, so both ROMs return.
        menu.findItem(R.id.menu_romlist_search).collapseActionView();
        assertEquals(2, list(activity).getAdapter().getCount());

        option(activity, R.id.menu_romlist_view_type);
        // View type choice 2 gives two columns and is saved under the portrait key.
        choose(dialog(), 2);
        assertEquals(2, list(activity).getNumColumns());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("RomList_ViewTypePortrait", -1));
        // the grid's square picture of a square shot is the shot itself, and stays drawable
        option(activity, R.id.menu_romlist_view_type);
        // Choice 3 is the grid view type.
        choose(dialog(), 3);
        GridView grid = list(activity);
        grid.getAdapter().getView(0, null, grid);
        TestHost.settle();
        // A 16×16 square shot keeps its width of 16, and its bitmap is not recycled.
        assertEquals(16, rowPicture(grid, 0).getWidth());
        assertFalse(rowPicture(grid, 0).isRecycled());
    }

    @Test
    public void favouritesAndHistoryAreContentTypesOfTheDrawer() {
        RomListActivity activity = library();
        // Row 1 is Star Rally; toggling it marks the ROM as a favourite.
        contextMenu(activity, 1, R.id.menu_romlistctx_favorites);
        // The favourite is checked by the raw path stored in the scanned list, found by its file
        // name.
        assertTrue(RomListPreferences.isFavorites(activity, com.dormevex.fileutils.FileEx.fromPath(activity, RomListPreferences.loadRomList(activity, 8).keySet().stream()
                .filter(f -> f.getName().equals("Star Rally.gba")).findFirst().get().getRawPath())));
        NavigationView drawer = activity.findViewById(R.id.romlist_nav_view);
        // Favourites is selected by passing its drawer item to the handler.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_romlist_type_favorites));
        TestHost.settle();
        assertEquals("Favourites", activity.getTitle().toString());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Star Rally", name(list(activity), 0));
        // removed from favourites, it leaves the favourites list
        contextMenu(activity, 0, R.id.menu_romlistctx_favorites);
        assertEquals(0, list(activity).getAdapter().getCount());

        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_romlist_type_history));
        TestHost.settle();
        // No ROM was played, so history is empty.
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void aRomFolderOutsideTheDataFolderIsOpenedAndScanned() throws Exception {
        // Sky Ace lies outside the data folder.
        TestHost.makeGbaRom(new File(TestHost.storage(), "Games/Sky Ace.gba"), "SKY ACE", 0x2000);
        RomListActivity activity = library();
        option(activity, R.id.menu_romlist_romdir);
        assertEquals("Open the ROM folder", text(dialog(), com.dormevex.common.R.id.textViewTitle));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        // After the grant, the new folder is scanned and its ROM is listed next to the two
        // existing ones.
        TestHost.answerPicker(mController, "Games");
        TestHost.settle();
        GridView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        // Index 1 puts Sky Ace between Moon Quest and Star Rally, in alphabetical order.
        assertEquals("Sky Ace", name(list, 1));
    }

    @Test
    public void importCopiesAPickedRomIntoTheDataFolder() throws Exception {
        // The source ROM is placed in Download, outside the data folder.
        TestHost.makeGbaRom(new File(TestHost.storage(), "Download/Sun Drive.gba"), "SUN DRIVE", 0x2000);
        RomListActivity activity = library();
        option(activity, R.id.menu_romlist_import);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        // ImportActivity is built from the intent the import dialog started.
        ActivityController<ImportActivity> importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // The importer opens a document picker for the file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(importer.get()).peekNextStartedActivityForResult().intent.getAction());
        TestHost.answerPicker(importer, "Download/Sun Drive.gba");
        TestHost.settle();
        assertEquals("Import Sun Drive.gba as a GBA ROM?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        android.content.pm.ProviderInfo storage = new android.content.pm.ProviderInfo();
        // WatchedStorage is put at the storage provider's authority, so writes made through it are
        // noted.
        storage.authority = com.android.externalstorage.ExternalStorageProvider.AUTHORITY;
        // Registered before the confirm, so the copy goes through it.
        Robolectric.buildContentProvider(WatchedStorage.class).create(storage);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        // The import writes into Dormevex/GBA/game, not into the scanned Dormevex/game.
        assertTrue(new File(TestHost.storage(), "Dormevex/GBA/game/Sun Drive.gba").exists());
        assertTrue(importer.get().isFinishing());
        // the copy runs beside the screen, not on it
        assertFalse(WatchedStorage.sWriters.isEmpty());
        assertFalse(WatchedStorage.sWriters.contains(Thread.currentThread()));

        // A pause and resume makes the list pick up the imported ROM.
        mController.pause().resume();
        TestHost.settle();
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    @Test
    public void aFileOpenedFromAnotherAppIsImportedOnceOnly() throws Exception {
        TestHost.makeGbaRom(new File(TestHost.storage(), "Download/Sun Drive.gba"), "SUN DRIVE", 0x2000);
        library();
        // An ACTION_VIEW intent stands for a file opened from another app; the same intent is used
        // twice.
        Intent view = new Intent(Intent.ACTION_VIEW, TestHost.documentUri("Download/Sun Drive.gba"));
        Robolectric.buildActivity(ImportActivity.class, view).setup();
        TestHost.settle();
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(new File(TestHost.storage(), "Dormevex/GBA/game/Sun Drive.gba").exists());

        // The second open finds the ROM already in place and says so instead of copying it again.
        Robolectric.buildActivity(ImportActivity.class, view).setup();
        TestHost.settle();
        assertEquals("Sun Drive.gba is already imported (GBA).", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void renameRefusesABadNameAndMovesTheSaveFilesWithTheRom() throws Exception {
        // A save file named after the ROM, which must follow the rename.
        TestHost.write(new File(TestHost.storage(), "Dormevex/GBA/save/Star Rally.sav"), new byte[16]);
        RomListActivity activity = library();
        // Moon Quest (row 0) becomes a favourite before the renames.
        contextMenu(activity, 0, R.id.menu_romlistctx_favorites);
        contextMenu(activity, 1, R.id.menu_romlistctx_rename);
        AlertDialog rename = dialog();
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);
        // The field is prefilled with the current name, without the extension.
        assertEquals("Star Rally", name.getText().toString());

        // A ':' in the name is refused with a toast, and the dialog stays open.
        name.setText("Star:Rally");
        click(rename, Dialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        name.setText("Star Rally II");
        click(rename, Dialog.BUTTON_POSITIVE);
        assertFalse(rename.isShowing());
        // The ROM keeps its folder and extension, and the save file is renamed to match.
        assertTrue(new File(TestHost.storage(), "Dormevex/game/Star Rally II.gba").exists());
        assertFalse(mStar.exists());
        assertTrue(new File(TestHost.storage(), "Dormevex/GBA/save/Star Rally II.sav").exists());
        // Row 1 still holds the renamed ROM, since "Star Rally II" still sorts after "Moon Quest".
        assertEquals("Star Rally II", name(list(activity), 1));
        assertTrue(RomListPreferences.isExistFile(activity, 8, "Star Rally II.gba"));

        // to the name it already has: a clash, so nothing moves
        contextMenu(activity, 0, R.id.menu_romlistctx_rename);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Star Rally II");
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_romlist_error_rename), ShadowToast.getTextOfLatestToast());
        // Moon Quest's file is still there after the clash.
        assertTrue(mMoon.exists());

        // a favourite stays one under its new name; neither ROM was played, so history stays empty
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Moon Quest 2");
        click(dialog(), Dialog.BUTTON_POSITIVE);
        NavigationView drawer = activity.findViewById(R.id.romlist_nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_romlist_type_favorites));
        TestHost.settle();
        // The favourite follows the ROM to its new name, and there is still exactly one.
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Moon Quest 2", name(list(activity), 0));
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_romlist_type_history));
        TestHost.settle();
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void dataAndRomsAreDeletedOrHiddenAsChosen() throws Exception {
        // A state file and a save file for Moon Quest, so deleting data can remove one and keep
        // the other.
        File state = TestHost.write(new File(TestHost.storage(), "Dormevex/GBA/state/Moon Quest.jg3"), new byte[16]);
        File save = TestHost.write(new File(TestHost.storage(), "Dormevex/GBA/save/Moon Quest.sav"), new byte[16]);
        RomListActivity activity = library();

        contextMenu(activity, 0, R.id.menu_romlistctx_del_data);
        // Confirm stays disabled until a choice is made.
        assertFalse(dialog().getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        // Choice 1 removes the state file and leaves the save file.
        choose(dialog(), 1);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(state.exists());
        assertTrue(save.exists());

        contextMenu(activity, 0, R.id.menu_romlistctx_del_rom);
        // Choice 0 hides the ROM from the list and keeps its file.
        choose(dialog(), 0);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(mMoon.exists());
        assertEquals(1, list(activity).getAdapter().getCount());

        // With Moon Quest hidden, row 0 is now Star Rally.
        contextMenu(activity, 0, R.id.menu_romlistctx_del_rom);
        // Choice 2 deletes the ROM file itself.
        choose(dialog(), 2);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(mStar.exists());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void informationShowsTheRom() {
        RomListActivity activity = library();
        contextMenu(activity, 1, R.id.menu_romlistctx_show_info);
        String info = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The path is shown relative to the primary volume, and the size is 0x4000 bytes, which is
        // 16.0 KB.
        assertTrue(info, info.startsWith("Name: Star Rally\nPath: primary:Dormevex/game/Star Rally.gba\nType: GBA\nSize: 16.0 KB\nLast played: Not played yet"));
    }

    @Test
    public void syncIsManagedThroughTheSyncAppOrItsStorePage() {
        RomListActivity activity = library();
        // Without the sync app, the menu shows a message offering to install it.
        contextMenu(activity, 1, R.id.menu_romlistctx_manage_dropbox);
        assertEquals(activity.getString(R.string.msg_romlist_dbxsync_install), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        // Version 2000 makes the menu show a list of actions instead.
        installSyncApp(2000);
        contextMenu(activity, 1, R.id.menu_romlistctx_manage_dropbox);
        choose(dialog(), 0);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult sync = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, sync.requestCode);
        assertEquals(SYNC_APP + ".DbxDlUlActivity", sync.intent.getComponent().getClassName());
        // The ROM path is passed in encoded form, so the space shows as %20.
        assertEquals(2, sync.intent.getIntExtra("EmuIndex", -1));
        assertTrue(sync.intent.getStringExtra("RomPath").endsWith("Star%20Rally.gba"));
    }

    @Test
    public void helpAboutAndThemeOfTheMenu() {
        RomListActivity activity = library();
        option(activity, R.id.menu_romlist_help);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Dormevex GBA Lite plays Game Boy Advance ROMs"));

        option(activity, R.id.menu_romlist_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.about_textview)).getText().toString().startsWith("Dormevex GBA Lite v4.14"));

        // The theme index before any change is 3.
        assertEquals(3, ThemeMan.getThemeIndex(activity));
        option(activity, R.id.menu_romlist_theme);
        // Picking a theme saves it, then finishes the screen and starts RomListActivity again so
        // the new theme applies.
        choose(dialog(), 0);
        assertEquals(0, ThemeMan.getThemeIndex(activity));
        assertTrue(activity.isFinishing());
        assertEquals(RomListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGameStartsOnlyBehindTheLicenceCheck() {
        RomListActivity activity = library();
        // Row 1 is clicked with its laid-out child view.
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);
        TestHost.settle();
        assertEquals(activity.getString(R.string.msg_license_not_licensed), ShadowToast.getTextOfLatestToast());
        // Nothing is started when the licence check fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSyncAppsDownloadLeadsIntoTheGameAndItsReturnIsHandled() throws Exception {
        installSyncApp(2000);
        TestHost.write(new File(TestHost.storage(), "Dormevex/GBA/save/Star Rally.sav"), new byte[16]);
        // The copy of the save file is expected in the app's external cache dir.
        File temp = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Star Rally.sav");
        TestHost.grantDataDir();
        String path = TestHost.treeDocument("Dormevex", "Dormevex/game/Star Rally.gba");
        // The last ROM is stored as a tree document path, which startup picks up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("RomList_LastRom", path).commit();
        RomListActivity activity = start();
        // the launch resumes after the notification permission's answer, whatever it is
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        org.robolectric.shadows.ShadowActivity.IntentForResult sync = shadowOf(activity).getNextStartedActivityForResult();
        // The sync download is started with request code 1001 and the last ROM's path.
        assertEquals(1001, sync.requestCode);
        assertEquals(path, sync.intent.getStringExtra("RomPath"));

        // A successful sync result starts the game for the same path.
        shadowOf(activity).receiveResult(sync.intent, Activity.RESULT_OK, new Intent().putExtra("RomPath", path));
        TestHost.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LiteEmuActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(path, game.intent.getStringExtra("Path"));
        assertEquals(8, game.intent.getIntExtra("Type", 0));
        // before the game opens, its save file goes to the core's temp dir; it leaves on return
        assertTrue(temp.exists());
        shadowOf(activity).receiveResult(game.intent, Activity.RESULT_OK, new Intent());
        TestHost.settle();
        // The copy is gone once the game's result comes back.
        assertFalse(temp.exists());

        // a cancelled sync drops the launch
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RomPath", path));
        TestHost.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void settingsOpenFromTheMenu() {
        RomListActivity activity = library();
        option(activity, R.id.menu_romlist_preferences);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void withLegacyStorageTheRomFolderIsChosenInTheFolderDialog() throws Exception {
        // Legacy storage with the permission granted, so folders are chosen in the app's own
        // folder dialog instead of the picker.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.makeGbaRom(new File(TestHost.storage(), "Games/Sky Ace.gba"), "SKY ACE", 0x2000);
        // The ROM root is preset to Dormevex, which holds both ROMs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RomList_RomRootDir", new File(TestHost.storage(), "Dormevex").getPath()).commit();
        RomListActivity activity = start();
        assertEquals(2, list(activity).getAdapter().getCount());

        option(activity, R.id.menu_romlist_romdir);
        AlertDialog folders = dialog();
        ListView dirs = folders.findViewById(R.id.dir_select_dialog_list);
        // Item 0 is "..", which moves the dialog up to the storage root.
        dirs.performItemClick(null, 0, 0);
        // ".." goes up to the storage
        assertEquals("ROM folder: " + TestHost.storage().getPath(), ((TextView) folders.findViewById(R.id.dir_select_dialog_path)).getText().toString());
        for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
            // Entries are plain folder names; a click on "Games" opens that folder.
            if ("Games".equals(dirs.getAdapter().getItem(i))) dirs.performItemClick(null, i, i);
        }
        click(folders, Dialog.BUTTON_POSITIVE);
        GridView list = list(activity);
        // After confirming, only the new folder is scanned, so just Sky Ace is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sky Ace", name(list, 0));
    }

    @Test
    public void syncPreferencesOpenInTheSyncAppOrOfferItsStorePage() {
        RomListActivity activity = library();
        option(activity, R.id.menu_romlist_dbxsync);
        // Without the sync app, confirming opens the app's store page by package name.
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + SYNC_APP, shadowOf(activity).getNextStartedActivity().getDataString());

        installSyncApp(1000);
        // With the app installed at version 1000, the menu goes straight to its settings screen
        // for a result.
        option(activity, R.id.menu_romlist_dbxsync);
        org.robolectric.shadows.ShadowActivity.IntentForResult prefs = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, prefs.requestCode);
        assertEquals(SYNC_APP + ".DbxSyncPrefActivity", prefs.intent.getComponent().getClassName());
    }
}

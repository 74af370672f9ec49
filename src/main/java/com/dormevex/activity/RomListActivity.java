/*
 * Shows the ROM library screen. It loads saved list settings, builds a navigation drawer whose
 * entries pick a content filter (all, favorites, history or one ROM type), and fills a
 * RomListFragment through ProgressAsyncTask jobs. Tapping a ROM runs startGame, which passes
 * permission, data-directory grant, license and ad-consent checks and records history. It may then
 * detour through the sync activity or the notification permission request before startGameActivity
 * launches LiteEmuActivity. onActivityResult routes emulator, sync, import and document-tree
 * results back, and mBusy blocks a second launch until the emulator returns or a sync fails.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.dormevex.ads.AdUtils;
import com.dormevex.billing.PurchaseMan;
import com.dormevex.dbx.DbxConnect;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.johngbalite.LiteEmuActivity;
import com.dormevex.license.LicenseMan;
import com.dormevex.service.NotifyService;
import com.dormevex.ui.DirSelectDialog;
import com.dormevex.ui.RomListFragment;
import com.dormevex.ui.RomScanDialog;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.RomStateUtil;
import com.dormevex.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Implements OnItemClickListener for ROM taps and OnNavigationItemSelectedListener for the drawer;
 * drawer selections are forwarded to onOptionsItemSelected, so the drawer and the toolbar share
 * one dispatcher.
 */
public class RomListActivity extends BaseActivity implements AdapterView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Preference keys in the default SharedPreferences; the view type is stored once per
     * orientation, so rotating switches between the two stored layouts.
     */
    private static final String PREF_VIEWTYPE_LANDSCAPE = "RomList_ViewTypeLandscape";
    private static final String PREF_VIEWTYPE_PORTRAIT = "RomList_ViewTypePortrait";
    private static final String PREF_SORTTYPE = "RomList_SortType";
    private static final String PREF_SORTREVERSE = "RomList_SortReverse";
    private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
    private static final String PREF_RESCAN = "RomList_Rescan";
    private static final String PREF_SCANFINISH = "RomList_ScanFinish";
    private static final String PREF_RELOADVIEW = "RomList_ReloadView";
    private static final String PREF_VIEW_CONTENTTYPE = "RomList_ContentType";
    private static final String PREF_LASTROM = "RomList_LastRom";
    private static final String PREF_LASTPOSITION = "RomList_LastPosition";
    /**
     * While this is true, onPrepareOptionsMenu hides the sort-type menu entry, so onSortType
     * cannot be reached from the menu.
     */
    private static final boolean DISABLE_SORT = true;
    /**
     * Activity request codes; each selects a case in onActivityResult, where the two document-tree
     * codes share one handler that tells them apart again by code.
     */
    static private final int REQ_CODE_EMUACTIVITY = 1;
    static private final int REQ_CODE_IMPORTFILE = 99;
    static private final int REQ_CODE_DOCTREE_DATA = 100;
    static private final int REQ_CODE_DOCTREE_ROM = 101;
    /**
     * Permission request codes and activity request codes are separate channels, so sharing the
     * value 1 with REQ_CODE_EMUACTIVITY is harmless. The sync app's codes
     * (DbxConnect.REQ_CODE_DBXSYNC_*) used below must stay clear of the REQ_CODE values.
     */
    private static final int REQ_PERMISSION_STORAGE = 1;
    /**
     * Answered in onRequestPermissionsResult, where a grant and a denial both resume the pending
     * launch.
     */
    private static final int REQ_PERMISSION_NOTIFICATION = 2;

    private TextFormatter mFormatter;
    /**
     * Set once startGame commits to a launch and cleared when onActivityResult sees the emulator
     * return or a failed sync; startGame refuses to run while it is set, and the saved instance
     * state key Busy carries it across recreation.
     */
    private boolean mBusy = false;
    /**
     * Non-null only while a scan runs; startRomScanDialog uses it to refuse a second scan, and the
     * scan's finish listener clears it.
     */
    private RomScanDialog mRomScanDialog = null;
    /**
     * ROM root directory, either a plain path or a tree URI from the document picker; it is saved
     * with getRawPath and rebuilt with FileEx.fromPath on load.
     */
    private FileEx mRomRootDir;
    /**
     * Autoload choice captured by startGame so it survives the permission and sync detours and
     * reaches the emulator intent.
     */
    private boolean mAutoLoadState = false;
    private RomListFragment mRomList = null;
    private DrawerLayout mDrawer = null;
    private NavigationView mNavView = null;
    private MenuItem mMenuItemSearch = null;
    /**
     * ROM most recently launched; it drives the drawer header, the notification-permission
     * continuation, the sync fallback lookup and the refresh after the emulator closes.
     */
    private RomInfo.Item mLastRomItem = null;
    /**
     * At most one list or launch job is tracked; cancelAsyncTask stops it before updateRomList
     * replaces it, and each job clears the field in its onFinish.
     */
    private ProgressAsyncTask mAsyncTask = null;
    /**
     * Indexes into R.array.title_array_view_type, one per orientation; the landscape default 3
     * matches the default used by loadPreferences.
     */
    private int mViewTypePort = 0;
    private int mViewTypeLand = 3;
    private int mSortType = 0;
    private boolean mSortReverse = false;
    /**
     * Filter code: 0 is all, -1 favorites, -2 history, and 1 to 4 the per-type drawer entries, as
     * mapped in onOptionsItemSelected.
     */
    private int mContentType = 0;
    /**
     * First visible row to restore, or -1 for none. It is loaded from preferences, consumed once
     * by initRomList and captured again in onPause; while mSearchMode is true it holds the
     * position from before the search.
     */
    private int mLastPosition = -1;
    private boolean mSearchMode = false;

    /**
     * Loads the native engine library before anything else queries EmuEngine, then seeds the game
     * defaults; onCreate calls it only after the early exit for an already-open engine.
     */
    private void initApplication() {
        EmuEngine.loadLib(this);
        GameActivity.setDefaultPreferences(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_romlist_sort_type).setVisible(!DISABLE_SORT);
        // The import entry appears only on non-legacy storage, and only once the data directory
        // has been granted.
        if (DirGrantMan.isExternalStorageLegacy() || !DirGrantMan.isGrantedAccessDataDir(this)) {
            menu.findItem(R.id.menu_romlist_import).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_romlist);
        setToolBar(R.id.toolbar);

        AdUtils.init(this);
        LicenseMan.init(this);

        NotifyService.deleteNotification(this);

        // While the engine is open this screen finishes at once and builds nothing.
        if (EmuEngine.isOpened()) {
            finish();
            return;
        }
        UpdateActivity.updatePrefsFromJohn(this);
        initApplication();

        // Restores mBusy, so a launch that was in progress before recreation still blocks new taps
        // until its result arrives.
        if (savedInstanceState != null) {
            mBusy = savedInstanceState.getBoolean("Busy");
        }
        // Preferences load before the drawer and the list because both read mContentType,
        // mLastRomItem, mLastPosition and the view types.
        loadPreferences();

        initNavigationDrawer();

        initRomList();

        if (!checkStoragePermission()) {
            requestStoragePermission();
        }

        showLegacyStorageMessage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation may have changed, so the list takes the view type stored for the new
        // orientation.
        switchListView();
    }

    public void initNavigationDrawer() {
        mDrawer = findViewById(R.id.romlist_drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon; syncState sets the icon to
        // match whether the drawer is open now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        mNavView = (NavigationView)findViewById(R.id.romlist_nav_view);
        mNavView.setNavigationItemSelectedListener(this);
        updateNavViewContentType();

        Menu menu = mNavView.getMenu();
        // Filter icons are tinted black and type icons get their type colour; SRC_IN keeps each
        // icon's shape and replaces only its colour.
        menu.findItem(R.id.menu_romlist_type_all).getIcon().setColorFilter(Color.BLACK , PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_favorites).getIcon().setColorFilter(Color.BLACK , PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_history).getIcon().setColorFilter(Color.BLACK , PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_nes).getIcon().setColorFilter(getColor(R.color.nes_normal), PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_sfc).getIcon().setColorFilter(getColor(R.color.sfc_normal), PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_gbc).getIcon().setColorFilter(getColor(R.color.gbc_normal), PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_romlist_type_gba).getIcon().setColorFilter(getColor(R.color.gba_normal), PorterDuff.Mode.SRC_IN);

        int[] typeItemIds = {
                R.id.menu_romlist_type_nes,
                R.id.menu_romlist_type_sfc,
                R.id.menu_romlist_type_gbc,
                R.id.menu_romlist_type_gba,
        };
        // With a single supported ROM type, all per-type entries are removed. Otherwise an entry
        // is removed when its bit is missing from the supported mask. typeItemIds must list ids in the
        // same order as EmuEngine.ROM_TYPES, since both are indexed by i.
        if (EmuEngine.getSupportedRomTypeCount() == 1) {
            for (int i = 0; i < typeItemIds.length; i++) {
                menu.removeItem(typeItemIds[i]);
            }
        } else {
            int supported = EmuEngine.getSupportedRomType();
            for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
                if ((EmuEngine.ROM_TYPES[i] & supported) == 0) {
                    menu.removeItem(typeItemIds[i]);
                }
            }
        }

        // Purchase entries and the header are prepared after the per-type removals, so they work
        // on the final menu.
        PurchaseMan.preparePurchaseMenu(this, menu);
        updateNavigationHeaderView();
    }

    /**
     * Checks the drawer item that matches mContentType; unknown codes fall through to the all
     * entry, whereas updateTitle leaves the title unchanged for them.
     */
    public void updateNavViewContentType() {
        switch (mContentType) {
            case -2:
                mNavView.setCheckedItem(R.id.menu_romlist_type_history);
                break;
            case -1:
                mNavView.setCheckedItem(R.id.menu_romlist_type_favorites);
                break;
            case 1:
                mNavView.setCheckedItem(R.id.menu_romlist_type_nes);
                break;
            case 2:
                mNavView.setCheckedItem(R.id.menu_romlist_type_sfc);
                break;
            case 3:
                mNavView.setCheckedItem(R.id.menu_romlist_type_gbc);
                break;
            case 4:
                mNavView.setCheckedItem(R.id.menu_romlist_type_gba);
                break;
            default:
            case 0:
                mNavView.setCheckedItem(R.id.menu_romlist_type_all);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Closes the drawer first, then reuses the options dispatcher, so a drawer item and a
        // toolbar item with the same id behave alike.
        mDrawer.closeDrawer(GravityCompat.START);
        onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does back leave the
        // screen.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    private void updateNavigationHeaderView() {
        // Any existing header is removed first, so repeated calls replace the header instead of
        // stacking new ones.
        View header = mNavView.getHeaderView(0);
        if (header != null) {
            mNavView.removeHeaderView(header);
        }

        // A header appears only when the last ROM has an autosave bitmap that loads and crops to a
        // square; otherwise the drawer shows no header.
        if (mLastRomItem != null) {
            Bitmap bitmap = BitmapUtils.loadBitmap(this, FileNameMan.getAutoSaveBitmapFile(this, mLastRomItem.file, mLastRomItem.romType), null);
            if (bitmap != null) {
                bitmap = BitmapUtils.getSquareBitmap(bitmap);
                if (bitmap != null) {
                    View view = getLayoutInflater().inflate(R.layout.romlist_nav_header, null);
                    ((ImageView)view.findViewById(R.id.romlist_nav_header_image)).setImageBitmap(bitmap);
                    ((TextView)view.findViewById(R.id.romlist_nav_heaer_text_name)).setText(mLastRomItem.name);
                    ((FloatingActionButton)view.findViewById(R.id.romlist_nav_header_button)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again because mLastRomItem is read when the button is
                            // tapped, not when the header was built.
                            if (mLastRomItem != null) {
                                // Uses the user's autoload preference, the same as a tap on a list
                                // row.
                                startGame(mLastRomItem, PreferencesMan.getAutoLoadState(RomListActivity.this));
                                mDrawer.closeDrawer(GravityCompat.START);
                            }
                        }
                    });
                    mNavView.addHeaderView(view);
                }
            }
        }
    }

    private void initSearchView(Menu menu) {
        // Also stores the menu item in mMenuItemSearch, which collapseSearchMode needs; the field
        // opens expanded and has no submit button.
        final SearchView searchView = (SearchView)(mMenuItemSearch = menu.findItem(R.id.menu_romlist_search)).getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconified(false);
        // IME_ACTION_SEARCH shows a search key, and the two flags keep the keyboard from switching
        // to the full-screen extract editor.
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setQueryHint(getString(R.string.menu_romlist_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting only hides the keyboard, because the filter was already applied as
                // the text changed.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each keystroke refilters the list, re-applies the view type, redraws and jumps
                // to the first row.
                mRomList.setSearchWord(text);
                switchListView();
                mRomList.notifyDataSetChanged();
                mRomList.setSelection(0);
                return true;
            }
        });
        mMenuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // XXX:アイコンをもとに戻す
                searchView.setIconified(true);
                // Setting iconified true and then false leaves the field expanded when the item
                // opens; enterSearchMode then records the position to return to.
                searchView.setIconified(false);
                enterSearchMode();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Submitting an empty query runs onQueryTextChange, which clears the filter and
                // jumps to the top; leaveSearchMode then restores the pre-search position, so
                // this order matters.
                searchView.setQuery("", true);
                searchView.clearFocus();
                leaveSearchMode();
                return true;
            }
        });
    }

    /**
     * Only the first entry into search records the first visible row, so expanding again does not
     * overwrite the saved position with a row of the filtered list.
     */
    private void enterSearchMode() {
        if (mSearchMode) return;
        mLastPosition = mRomList.getFirstVisiblePosition();
        mSearchMode = true;
    }

    /**
     * Returns to the row saved by enterSearchMode; outside search mode it does nothing.
     */
    private void leaveSearchMode() {
        if (!mSearchMode) return;
        mRomList.setSelection(mLastPosition);
        mSearchMode = false;
    }

    /**
     * Collapsing runs onMenuItemActionCollapse, which clears the query and restores the position;
     * scan, ROM directory, import and sort call this first, so no filter stays applied during
     * them.
     */
    private void collapseSearchMode() {
        if (mMenuItemSearch.isActionViewExpanded()) {
            mMenuItemSearch.collapseActionView();
        }
    }

    private void initRomList() {
        // Screen density is passed to the fragment, and the first view type follows the current
        // orientation and whether data access is permitted.
        DisplayMetrics dmetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dmetrics);

        mFormatter = new TextFormatter(this);

        mRomList = (RomListFragment)getSupportFragmentManager().findFragmentById(R.id.romlist_romlist);
        mRomList.init(dmetrics.density, isLandscape() ? mViewTypeLand : mViewTypePort, permittedDataAccess());
        mRomList.setOnItemClickListener(this);
        mRomList.setOnCreateContextMenuListener(this);

        // The saved position is used only for this first load; resetting it to -1 keeps later
        // loads from reusing it.
        updateRomList(mLastPosition);
        mLastPosition = -1;
    }

    private void switchListView() {
        if (mRomList != null) {
            // The view depends on orientation and on permittedDataAccess, so it is re-applied
            // after rotation, search, permission results and grant changes.
            mRomList.setViewType(isLandscape() ? mViewTypeLand : mViewTypePort, permittedDataAccess());
        }
    }

    private boolean permittedDataAccess() {
        // Data access needs both the storage permission, which always passes on non-legacy
        // storage, and the data-directory grant.
        return checkStoragePermission() && DirGrantMan.isGrantedAccessDataDir(this);
    }

    private void updateTitle() {
        // Maps mContentType to the drawer item whose title becomes the screen title; an unknown
        // code returns early and leaves the title as it was.
        int rid = -1;
        switch (mContentType) {
            case 0:
                rid = R.id.menu_romlist_type_all;
                break;
            case -1:
                rid = R.id.menu_romlist_type_favorites;
                break;
            case -2:
                rid = R.id.menu_romlist_type_history;
                break;
            case 1:
                rid = R.id.menu_romlist_type_nes;
                break;
            case 2:
                rid = R.id.menu_romlist_type_sfc;
                break;
            case 3:
                rid = R.id.menu_romlist_type_gbc;
                break;
            case 4:
                rid = R.id.menu_romlist_type_gba;
                break;
            default:
                return;
        }
        setTitle(mNavView.getMenu().findItem(rid).getTitle());
    }

    private void updateRomList(final int selection) {
        // The previous job is cancelled and joined, and the adapter released, before the fragment
        // is refilled.
        cancelAsyncTask();
        mRomList.releaseAdapter();
        updateTitle();

        mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {
            @Override
            public Object onTask() {
                // Loads the rows for the current filter, then sorts them with the current sort
                // type and direction.
                mRomList.loadContentList(mContentType);
                mRomList.sortItems(mSortType, mSortReverse);
                return null;
            }

            @Override
            public void onFinish(Object object) {
                // When loading ends the view is rebuilt and scrolled to the requested row, such as
                // 0 after a filter change or the saved position at startup.
                mRomList.updateView(-1);
                mRomList.setSelection(selection);
                mAsyncTask = null;
            }
        });
        mAsyncTask.start();
    }

    /**
     * Re-sorts in place and keeps the given item in view: its new index is looked up, and when
     * last is null or no longer found the list goes to row 0.
     */
    private void sortRomList(RomInfo.Item last) {
        mRomList.sortItems(mSortType, mSortReverse);
        mRomList.notifyDataSetChanged();

        int pos = -1;
        if (last != null) {
            pos = mRomList.findItem(last);
        }
        mRomList.setSelection(pos == -1 ? 0 : pos);
    }

    @Override
    public void onPause() {
        super.onPause();
        // During search the first visible row belongs to the filtered list, so mLastPosition keeps
        // the value recorded by enterSearchMode.
        if (!mSearchMode) {
            mLastPosition = mRomList.getFirstVisiblePosition();
        }
        savePreferences();
        // A running scan is stopped when the screen leaves the foreground.
        if (mRomScanDialog != null) {
            mRomScanDialog.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesMan.setRequestedOrientation(this);
        // Checks run in order and each early return skips the rest: a pending update screen,
        // missing storage permission, a missing data grant, an empty library that needs a first
        // scan, then the rescan and reload flags.
        if (UpdateActivity.isUpdated()) {
            Intent intent = new Intent(this, UpdateActivity.class);
            startActivity(intent, null);
            return;
        }
        if (!checkStoragePermission()) {
            return;
        }
        if (!DirGrantMan.isGrantedAccessDataDir(this)) {
            showDataDirDocumentTree();
            return;
        }
        if (RomListPreferences.isRomListEmpty(this)) {
            startRomScanDialog();
            return;
        }
        // Each flag is cleared once acted on, so every request causes one rescan or one reload;
        // when both are set, the rescan runs and the reload flag stays set.
        if (getRescan(this)) {
            startRomScanDialog();
            setRescan(this, false);
        } else if (getReloadView(this)) {
            updateRomList(0);
            setReloadView(this, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mBusy goes into the instance state; the other fields come back from preferences in
        // onCreate.
        outState.putBoolean("Busy", mBusy);
    }

    @Override
    public void onDestroy() {
        // Stops any running job before uninit releases the fragment's state.
        cancelAsyncTask();
        if (mRomList != null) {
            mRomList.uninit();
        }
        super.onDestroy();
    }

    /**
     * Cancels the tracked job and then joins it, so callers can release the adapter or assign a
     * new job right after; the field itself is left unchanged.
     */
    void cancelAsyncTask() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel();
            mAsyncTask.join();
        }
    }

    void startRomScanDialog() {
        // Only one scan runs at a time; a call during a scan is ignored.
        if (mRomScanDialog != null) return;
        if (!checkStoragePermission()) {
            requestStoragePermission();
            return;
        }
        if (!DirGrantMan.isGrantedAccessDataDir(this)) {
            showDataDirDocumentTree();
            return;
        }
        // The scan covers the built-in ROM directories, plus the root directory when it is not
        // inside the data directory.
        ArrayList<FileEx> dirs = FileNameMan.getEmbeddedRomDirs(this);
        if (!FileNameMan.isRelativeOfDataDir(this, mRomRootDir)) {
            dirs.add(mRomRootDir);
        }
        mRomScanDialog = RomScanDialog.start(this, dirs.toArray(new FileEx[dirs.size()]), new RomScanDialog.OnFinishScanListener() {
            @Override
            public void onFinishScan(boolean changed, int numRom) {
                // Only a changed library resets the filter to all, reloads from the top and saves;
                // the menu is refreshed and the dialog reference cleared in every case, so a new
                // scan can start.
                if (changed) {
                    RomListPreferences.cleanupUriPermission(RomListActivity.this, mRomRootDir);
                    mContentType = 0;
                    updateNavViewContentType();
                    updateRomList(0);
                    savePreferences();
                }
                invalidateOptionsMenu();
                mRomScanDialog = null;
                // A scan that finds zero ROMs shows the empty-library dialog, whether or not
                // anything changed.
                if (numRom == 0) {
                    showEmptyDialog();
                }
            }
        });
    }

    /**
     * Two specific package names default to portrait view type 0, and every other package defaults
     * to 1.
     */
    private int getDefaultPortraitViewType() {
        String packageName = getPackageName();
        if (packageName.equals("com.dormevex.johngbac") || packageName.equals("com.dormevex.johnness")) {
            return 0;
        } else {
            return 1;
        }
    }

    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        mViewTypePort = pref.getInt(PREF_VIEWTYPE_PORTRAIT, getDefaultPortraitViewType());
        mViewTypeLand = pref.getInt(PREF_VIEWTYPE_LANDSCAPE, 3);
        // Without a stored root, the environment's default ROM directory is used.
        mRomRootDir = FileEx.fromPath(this, pref.getString(PREF_ROMROOTDIR, EnvironmentMan.getDefaultRomDir()));
        mContentType = pref.getInt(PREF_VIEW_CONTENTTYPE, 0);

        mLastPosition = pref.getInt(PREF_LASTPOSITION, -1);
        // Rebuilds the last-played item from its stored path; the null default is passed to
        // createRomInfoItem unchanged.
        createLastRomItem(pref.getString(PREF_LASTROM, null));
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt(PREF_VIEWTYPE_LANDSCAPE, mViewTypeLand);
        editor.putInt(PREF_VIEWTYPE_PORTRAIT, mViewTypePort);
        editor.putInt(PREF_SORTTYPE, mSortType);
        editor.putBoolean(PREF_SORTREVERSE, mSortReverse);
        editor.putString(PREF_ROMROOTDIR, mRomRootDir.getRawPath());
        editor.putInt(PREF_VIEW_CONTENTTYPE, mContentType);
        // The last ROM is written only when it is known, so a null item leaves the previously
        // stored path in place.
        if (mLastRomItem != null) {
            editor.putString(PREF_LASTROM, mLastRomItem.file.getRawPath());
        }
        editor.putInt(PREF_LASTPOSITION, mLastPosition);

        // commit writes synchronously, so the values are stored before the method returns, for
        // example before a launch goes on.
        editor.commit();
    }

    private void createLastRomItem(String lastRomPath) {
        mLastRomItem = RomInfo.createRomInfoItem(this, lastRomPath);
    }

    /**
     * The rescan and reload flags live in preferences, so they outlast this activity instance;
     * onResume reads and clears them.
     */
    public static void setRescan(Context context, boolean rescan) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_RESCAN, rescan).commit();
    }

    public static boolean getRescan(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_RESCAN, false);
    }

    public static void setReloadView(Context context, boolean reload) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_RELOADVIEW, reload).commit();
    }

    public static boolean getReloadView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_RELOADVIEW, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu and wires up the search view; onPrepareOptionsMenu then hides
        // the entries that do not apply.
        getMenuInflater().inflate(R.menu.romlist, menu);
        initSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles both toolbar and drawer items. Scan, ROM directory, import and sort collapse
        // search first, so the filter is cleared and the position restored before they run.
        int id = item.getItemId();
        if (id == R.id.menu_romlist_scan) {
            collapseSearchMode();
            onRomListScan();
        } else if (id == R.id.menu_romlist_preferences) {
            showPreferencesActivity();
        } else if (id == R.id.menu_romlist_help) {
            showHelpDialog();
        } else if (id == R.id.menu_romlist_romdir) {
            collapseSearchMode();
            showRomDirDialog();
        } else if (id == R.id.menu_romlist_import) {
            collapseSearchMode();
            showImportActivity();
        } else if (id == R.id.menu_romlist_view_type) {
            onViewType();
        } else if (id == R.id.menu_romlist_sort_type) {
            collapseSearchMode();
            onSortType();
        } else if (id == R.id.menu_romlist_dbxsync) {
            // Opens the sync settings under REQ_CODE_DBXSYNC_PREF, which has no case in
            // onActivityResult, so no result is handled for it.
            DbxConnect.showPreferences(this, DbxConnect.REQ_CODE_DBXSYNC_PREF);
        } else if (id == R.id.menu_romlist_type_all) {
            // Drawer filter entries map to mContentType codes; picking the filter already shown
            // does nothing.
            onContentType(0);
        } else if (id == R.id.menu_romlist_type_favorites) {
            onContentType(-1);
        } else if (id == R.id.menu_romlist_type_history) {
            onContentType(-2);
        } else if (id == R.id.menu_romlist_type_nes) {
            onContentType(1);
        } else if (id == R.id.menu_romlist_type_sfc) {
            onContentType(2);
        } else if (id == R.id.menu_romlist_type_gbc) {
            onContentType(3);
        } else if (id == R.id.menu_romlist_type_gba) {
            onContentType(4);
        } else if (id == R.id.menu_romlist_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent, null);
        } else if (id == R.id.menu_romlist_theme) {
            showThemeDialog();
        } else if (id == R.id.menu_purchase) {
            PurchaseMan.showPurchaseMessage(this);
        }
        return true;
    }

    private void onRomListScan() {
        startRomScanDialog();
    }

    private void onViewType() {
        final boolean isLandscape = isLandscape();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.menu_romlist_view_type);
        alertDialog.setNegativeButton(R.string.button_cancel, null);
        // The captured isLandscape decides which field changes, so the edit goes to the
        // orientation current when the dialog opened even if the device rotates meanwhile.
        alertDialog.setSingleChoiceItems(R.array.title_array_view_type, isLandscape ? mViewTypeLand : mViewTypePort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is -1 when no row is chosen, so nothing changes.
                if (which == -1) return;

                if (isLandscape) {
                    mViewTypeLand = which;
                } else {
                    mViewTypePort = which;
                }
                savePreferences();
                switchListView();

                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    private void onSortType() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.menu_romlist_sort_type);
        alertDialog.setNegativeButton(R.string.button_cancel, null);
        alertDialog.setSingleChoiceItems(R.array.title_array_sort_type, mSortType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == -1) return;
                // Choosing the active sort type flips the direction, while choosing another type
                // starts it unreversed; with type 2 active and unreversed, tapping 2 reverses it
                // and tapping 1 sets type 1 unreversed.
                if (mSortType == which) {
                    mSortReverse = !mSortReverse;
                } else {
                    mSortReverse = false;
                }
                mSortType = which;
                savePreferences();
                // The first visible item is looked up again after the re-sort, so it stays in
                // view.
                RomInfo.Item item = mRomList.getFirstVisibleItem();
                sortRomList(item);
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    private void onContentType(int type) {
        // Reselecting the current filter does nothing; otherwise the choice is saved and the list
        // reloads from the top.
        if (mContentType == type) return;
        mContentType = type;
        savePreferences();
        updateRomList(0);
    }

    private void showPreferencesActivity() {
        Intent intent = new Intent(this, SettingActivity.class);
        // Started for a result with request code 0, which has no case in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void showHelpDialog() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(mFormatter.getHelpText(this));
        alt_bld.setTitle(R.string.menu_help);
        alt_bld.setPositiveButton(R.string.button_ok, null);
        alt_bld.show();
    }

    private void showThemeDialog() {
        new ThemeMan().showThemeDialog(this, R.string.menu_romlist_theme, new ThemeMan.OnThemeChangeListener() {
            @Override
            public void onThemeChange() {
                // The activity is finished and started again so the new theme applies to a fresh
                // instance.
                finish();
                startActivity(new Intent(RomListActivity.this, RomListActivity.class));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // A tap starts the game with the user's autoload preference; the context menu's start-new
        // entry passes false instead.
        startGame(index, PreferencesMan.getAutoLoadState(this));
    }

    private void startGame(int index, boolean autoload) {
        startGame(mRomList.getItem(index), autoload);
    }

    /**
     * Guards run before any side effect. The license and consent steps return and re-enter
     * startGame from their callbacks, so every earlier guard runs again on the retry, and a
     * license check that reports false drops the launch.
     */
    private void startGame(final RomInfo.Item item, final boolean autoload) {
        if (isFinishing()) return;
        if (EmuEngine.isOpened()) return;
        if (mBusy) return;
        // A missing ROM file shows a short error before any permission prompt.
        if (!item.file.exists()) {
            Toast.makeText(this, R.string.msg_game_error_open_file, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkStoragePermission()) {
            requestStoragePermission();
            return;
        }
        if (!DirGrantMan.isGrantedAccessDataDir(this)) {
            showDataDirDocumentTree();
            return;
        }
        if (LicenseMan.isCheckLicenseEnabled(this)) {
            LicenseMan.startCheckLicense(this, new LicenseMan.Listener() {
                @Override
                public void onLicenseChecked(boolean done) {
                    if (done) {
                        startGame(item, autoload);
                    }
                }
            });
            return;
        }
        if (AdUtils.isAdConsentRequired()) {
            AdUtils.showAdConsentForm(this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    startGame(item, autoload);
                }
            });
            return;
        }

        // From here the launch is committed: data directories are created, the save file imported,
        // the item recorded and saved as last played, and added to history.
        FileNameMan.makeDirs(this);
        FileNameMan.importSaveFile(this, item.file, item.romType);
        mLastRomItem = item;
        savePreferences();
        AddHistory(item);

        // mBusy blocks further taps until onActivityResult clears it; mAutoLoadState carries the
        // choice on to startGameActivity.
        mBusy = true;
        mAutoLoadState = autoload;

        // Without notification permission the launch pauses; onRequestPermissionsResult resumes it
        // with mLastRomItem, set just above, whether the permission was granted or not.
        if (!checkNotificationPermission()) {
            requestNotificationPermission();
            return;
        }
        requestDownloadFromDbx(item.file, item.romType);
    }

    private void startGameActivity(FileEx file, int romType) {
        RomListActivity context = this;
        // preOpen runs in the job, then onFinish starts the emulator with path, type and autoload;
        // its result returns under REQ_CODE_EMUACTIVITY.
        mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {
            @Override
            public Object onTask() {
                RomStateUtil.preOpen(context, file, romType);
                return null;
            }

            @Override
            public void onFinish(Object object) {
                Intent intent = new Intent(context, LiteEmuActivity.class);
                intent.putExtra(GameActivity.INTENT_PATH, file.getRawPath());
                intent.putExtra(GameActivity.INTENT_TYPE, romType);
                intent.putExtra(GameActivity.INTENT_AUTOLOAD, mAutoLoadState);
                startActivityForResult(intent, REQ_CODE_EMUACTIVITY);
                mAsyncTask = null;
            }
        });
        mAsyncTask.start();
    }

    private void requestDownloadFromDbx(FileEx file, int romType) {
        // When the sync activity starts, the launch continues in onActivityResult under request
        // code REQ_CODE_DBXSYNC_DL, which must match the case there and the check in onDbxSyncResult; otherwise
        // the game opens at once.
        if (DbxConnect.startDlUlActivity(this, file.getRawPath(), romType, DbxConnect.REQ_CODE_DBXSYNC_DL, false)) {
            return;
        }
        startGameActivity(file, romType);
    }

    /**
     * Returns true when the result was handled and, for a download, the launch went on; false
     * makes onActivityResult clear mBusy. A missing intent or path returns false.
     */
    private boolean onDbxSyncResult(int requestCode, int resultCode, Intent intent) {
        if (intent == null) return false;
        String romPath = intent.getStringExtra(DbxConnect.INTENT_ROMPATH);
        if (romPath == null) return false;

        // The list row for the path is refreshed; if the list has no row for it, for example under
        // a filter, the last played item is used when its path matches.
        RomInfo.Item item = mRomList.updateItemFromPath(romPath);
        if (item == null) {
            if (mLastRomItem.file.getRawPath().equals(romPath)) {
                item = mLastRomItem;
            } else {
                return false;
            }
        }

        // The cached thumbnail is replaced with the synced autosave bitmap before the list
        // redraws.
        updateAutoSaveStateBitmap(item.file, item.romType);

        mRomList.notifyDataSetChanged();

        // Only REQ_CODE_DBXSYNC_DL belongs to a launch; a cancelled or failed sync there aborts the game. Other
        // codes only refresh the thumbnail.
        if (requestCode == DbxConnect.REQ_CODE_DBXSYNC_DL) {
            if (resultCode != Activity.RESULT_OK) {
                return false;
            }
            startGameActivity(item.file, item.romType);
        }
        return true;
    }

    private void onEmuActivityFinish(int resultCode, Intent intent) {
        final RomListActivity context = this;
        // postClose runs in the job for the last played ROM; onFinish then refreshes its
        // thumbnail, its item data and the drawer header.
        mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {
            @Override
            public Object onTask() {
                RomStateUtil.postClose(context, mLastRomItem.file, mLastRomItem.romType);
                return null;
            }

            @Override
            public void onFinish(Object object) {
                try {
                    updateAutoSaveStateBitmap(mLastRomItem.file, mLastRomItem.romType);
                    mLastRomItem.update(context);
                    updateNavigationHeaderView();
                    if (resultCode == Activity.RESULT_OK) {
                        // After a normal exit with sort type 3 active, the list is re-sorted with
                        // null, which returns the view to row 0.
                        if (mSortType == 3) {
                            sortRomList(null);
                        }
                    }
                    mRomList.notifyDataSetChanged();
                } catch (Exception e) {
                    updateRomList(0);
                }
                mAsyncTask = null;
            }
        });
        mAsyncTask.start();
    }

    private void updateAutoSaveStateBitmap(FileEx romPath, int romType) {
        // Replaces the cached thumbnail for this ROM's autosave bitmap file.
        mRomList.updateCachedBitmap(FileNameMan.getAutoSaveBitmapFile(this, romPath, romType));
    }

    private void showEmptyDialog() {
        // A dialog is not shown once the activity is finishing, for example when the scan callback
        // arrives during shutdown.
        if (isFinishing()) return;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(EnvironmentMan.getAppName(this));
        alt_bld.setMessage(R.string.msg_romlist_not_found);
        alt_bld.setPositiveButton(R.string.button_ok, null);
        // The negative button opens help instead of cancelling.
        alt_bld.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                showHelpDialog();
            }
        });
        alt_bld.show();
    }

    private void showRomDirDialog() {
        // Permission and the data grant come first; legacy storage then uses DirSelectDialog on a
        // plain path, and other storage the system document tree, whose result returns as
        // REQ_CODE_DOCTREE_ROM.
        if (!checkStoragePermission()) {
            requestStoragePermission();
            return;
        }
        if (!DirGrantMan.isGrantedAccessDataDir(this)) {
            showDataDirDocumentTree();
            return;
        }
        if (!DirGrantMan.isExternalStorageLegacy()) {
            showRomDirDocumentTree();
            return;
        }
        new DirSelectDialog(this).show(R.string.menu_romlist_romdir, mRomRootDir.getRawPath(), new DirSelectDialog.OnSelectDirListener() {
            @Override
            public void onSelectDir(String newpath) {
                // The new root is saved before the rescan, so the scan and later sessions both use
                // it.
                mRomRootDir = FileEx.fromPath(RomListActivity.this, newpath);
                savePreferences();
                startRomScanDialog();
            }
        });
    }

    private void showImportActivity() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        // Not cancelable, so only the buttons close it; Next opens ImportActivity through
        // startActivityForResult2 under REQ_CODE_IMPORTFILE.
        alt_bld.setCancelable(false);
        alt_bld.setMessage(R.string.msg_romlist_import);
        alt_bld.setTitle(R.string.menu_romlist_import);
        alt_bld.setNegativeButton(com.dormevex.common.R.string.button_cancel, null);
        alt_bld.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(RomListActivity.this, ImportActivity.class);
                startActivityForResult2(intent, REQ_CODE_IMPORTFILE);
            }
        });
        alt_bld.show();
    }

    private void onImportActivityResult(int resultCode, Intent intent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Routes results by request code; codes without a case, including 0 from the settings
        // screen, are ignored.
        switch (requestCode) {
            case REQ_CODE_IMPORTFILE:
                onImportActivityResult(resultCode, intent);
                break;
            case REQ_CODE_EMUACTIVITY:
                // The emulator has returned, so launching is allowed again before the post-close
                // work starts.
                mBusy = false;
                onEmuActivityFinish(resultCode, intent);
                break;
            case REQ_CODE_DOCTREE_DATA:
            case REQ_CODE_DOCTREE_ROM:
                onDocumentTreeResult(requestCode, resultCode, intent);
                break;
            case DbxConnect.REQ_CODE_DBXSYNC_DL:
            case DbxConnect.REQ_CODE_DBXSYNC_SYNC:
                // A failed or unhandled sync result ends the pending launch, so mBusy is cleared;
                // a handled download keeps it set because the emulator is now starting.
                if (!onDbxSyncResult(requestCode, resultCode, intent)) {
                    mBusy = false;
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu is built while the engine is open.
        if (EmuEngine.isOpened()) {
            return;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.romlist_ctx, menu);

        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        // The favorites entry is titled add or remove according to the item's current state.
        boolean isFavorites = RomListPreferences.isFavorites(this, mRomList.getItem(index).file);
        menu.findItem(R.id.menu_romlistctx_favorites).setTitle(isFavorites ? R.string.menu_romlistctx_remove_favorites : R.string.menu_romlistctx_add_favorites);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Looks up the long-pressed row; every branch acts on that item, and the call still goes
        // on to the superclass.
        RomInfo.Item romitem = mRomList.getItem(menuInfo.position);

        int id = item.getItemId();
        if (id == R.id.menu_romlistctx_start_new) {
            // Starts without loading the autosave, whatever the preference says.
            startGame(menuInfo.position, false);
        } else if (id == R.id.menu_romlistctx_rename) {
            showRenameDialog(romitem);
        } else if (id == R.id.menu_romlistctx_del_data) {
            showDeleteDataFileDialog(romitem);
        } else if (id == R.id.menu_romlistctx_del_rom) {
            showDeleteRomFileDialog(romitem);
        } else if (id == R.id.menu_romlistctx_show_info) {
            showInformationDialog(romitem);
        } else if (id == R.id.menu_romlistctx_manage_dropbox) {
            DbxConnect.showManageDropboxDialog(this, romitem.file.getRawPath(), romitem.romType, romitem.name);
        } else if (id == R.id.menu_romlistctx_favorites) {
            AddorRemoveFavorites(romitem);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Toggles favorites. In the favorites view a removal also drops the row and rebuilds the
     * section index, so the list keeps matching the filter; adding never changes the rows.
     */
    private void AddorRemoveFavorites(RomInfo.Item item) {
        boolean isFavorites = RomListPreferences.isFavorites(this, item.file);
        if (isFavorites) {
            RomListPreferences.removeFromFavorites(this, item.file);
            if (mContentType == -1) {
                mRomList.removeItem(item);
                mRomList.buildSectionIndex();
                mRomList.notifyDataSetChanged();
            }
        } else {
            RomListPreferences.addToFavorites(this, item.file, item.romType);
        }
        mRomList.notifyDataSetChanged();
    }

    private void AddHistory(RomInfo.Item item) {
        RomListPreferences.addToHistory(this, item.file, item.romType);
    }

    /**
     * Removes the ROM from the library preferences and the list without touching the file, and
     * cleans up URI grants under the root. An emptied list saves preferences and re-applies the
     * view.
     */
    private void hideRomFile(RomInfo.Item item) {
        RomListPreferences.deletePath(this, item.romType, item.file);
        RomListPreferences.cleanupUriPermission(this, mRomRootDir);
        mRomList.removeItem(item);
        mRomList.buildSectionIndex();
        mRomList.notifyDataSetChanged();
        if (mRomList.getItemCount() == 0) {
            savePreferences();
            switchListView();
        }
    }

    /**
     * Deletes the autosave state and its bitmap, evicts the cached bitmap, refreshes the item and
     * re-sorts the list with the item kept in view.
     */
    private void deleteAutoSaveState(RomInfo.Item item) {
        FileEx saveStateFile = FileNameMan.getAutoSaveStateFile(this, item.file, item.romType);
        if (saveStateFile.exists()) {
            saveStateFile.delete();
        }
        FileEx saveBitmapFile = FileNameMan.getAutoSaveBitmapFile(this, item.file, item.romType);
        if (saveBitmapFile.exists()) {
            saveBitmapFile.delete();
            mRomList.deleteCachedBitmap(saveBitmapFile);
        }
        item.update(this);
        sortRomList(item);
    }

    private void deleteSaveState(RomInfo.Item item) {
        // Clears save slots 0 to 9, each with its state file and bitmap; files that do not exist
        // are skipped.
        for (int i = 0; i < 10; i++) {
            FileEx saveStateFile = FileNameMan.getSaveStateFile(this, item.file, item.romType, i);
            if (saveStateFile.exists()) {
                saveStateFile.delete();
            }
            FileEx saveBitmapFile = FileNameMan.getSaveStateBitmapFile(this, item.file, item.romType, i);
            if (saveBitmapFile.exists()) {
                saveBitmapFile.delete();
            }
        }
    }

    private void deleteSaveFile(RomInfo.Item item) {
        // Removes the save file and the RTC file when present.
        FileEx saveFile = FileNameMan.getSaveFilePath(this, item.file, item.romType);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        FileEx rtcFile = FileNameMan.getRtcFilePath(this, item.file, item.romType);
        if (rtcFile.exists()) {
            rtcFile.delete();
        }
    }

    private void deleteCheatFile(RomInfo.Item item) {
        FileEx cheatFile = FileNameMan.getCheatFilePath(this, item.file, item.romType);
        if (cheatFile.exists()) {
            cheatFile.delete();
        }
    }

    private void deleteAllDataFile(RomInfo.Item item) {
        // Runs every data deletion for the item; the autosave deletion comes first and also
        // re-sorts the list.
        deleteAutoSaveState(item);
        deleteSaveFile(item);
        deleteSaveState(item);
        deleteCheatFile(item);
    }

    private void deleteRomFile(RomInfo.Item item) {
        // Deletes the ROM file if it exists, then does the same list and preference cleanup as
        // hideRomFile.
        if (item.file.exists()) {
            item.file.delete();
        }
        RomListPreferences.deletePath(this, item.romType, item.file);
        RomListPreferences.cleanupUriPermission(this, mRomRootDir);
        mRomList.removeItem(item);
        mRomList.buildSectionIndex();
        mRomList.notifyDataSetChanged();
        if (mRomList.getItemCount() == 0) {
            savePreferences();
            switchListView();
        }
    }

    private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
        // Data files are deleted before the ROM, while the item's paths still point at the
        // existing files.
        deleteAllDataFile(item);
        deleteRomFile(item);
    }

    /**
     * The three choices index R.array.title_array_del_rom: 0 hides, 1 deletes the ROM, 2 deletes
     * the ROM and its data. No row starts checked, and OK stays disabled until one is picked.
     */
    private void showDeleteRomFileDialog(final RomInfo.Item item) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(item.name);
        alt_bld.setNegativeButton(R.string.button_cancel, null);
        alt_bld.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ListView lv = ((AlertDialog)dialog).getListView();
                // Reads the checked row when OK is pressed; -1 matches no case, so nothing
                // happens.
                int index = lv.getCheckedItemPosition();
                switch (index) {
                    case 0:
                        hideRomFile(item);
                        break;
                    case 1:
                        deleteRomFile(item);
                        break;
                    case 2:
                        deleteRomFileAndAllDataFile(item);
                        break;
                }
            }
        });
        alt_bld.setSingleChoiceItems(R.array.title_array_del_rom, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                // OK is enabled once a row is checked.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(i != -1);
            }
        });
        AlertDialog dialog = alt_bld.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Same pattern with five choices: 0 autosave, 1 save slots, 2 save and RTC files, 3 cheats, 4
     * all data.
     */
    private void showDeleteDataFileDialog(final RomInfo.Item item) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(item.name);
        alt_bld.setNegativeButton(R.string.button_cancel, null);
        alt_bld.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ListView lv = ((AlertDialog)dialog).getListView();
                int index = lv.getCheckedItemPosition();
                switch (index) {
                    case 0:
                        deleteAutoSaveState(item);
                        break;
                    case 1:
                        deleteSaveState(item);
                        break;
                    case 2:
                        deleteSaveFile(item);
                        break;
                    case 3:
                        deleteCheatFile(item);
                        break;
                    case 4:
                        deleteAllDataFile(item);
                        break;
                }
            }
        });
        alt_bld.setSingleChoiceItems(R.array.title_array_del_data, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(i != -1);
            }
        });
        AlertDialog dialog = alt_bld.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showInformationDialog(RomInfo.Item item) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getString(R.string.title_romlist_rom_info));
        alt_bld.setNegativeButton(R.string.button_ok, null);
        // Shows the formatted ROM details with a single dismiss button.
        alt_bld.setMessage(mFormatter.getInformationText(this, item));
        alt_bld.show();
    }

    private void showRenameDialog(final RomInfo.Item item) {
        // The extension runs from the last dot in nameExt, or is empty without a dot; for nameExt
        // demo.bin it is .bin, so typing new renames the file to new.bin.
        int nameIndex = item.nameExt.lastIndexOf(".");
        String dir = item.dir;
        final String ext = nameIndex == -1 ? "" : item.nameExt.substring(nameIndex);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.menu_romlistctx_rename));
        final EditText editText = new EditText(this);
        editText.setText(item.name);
        editText.setSingleLine();
        alert.setView(editText);
        alert.setNegativeButton(R.string.button_cancel, null);
        // OK gets no listener here and is replaced on the shown button, so invalid input keeps the
        // dialog open instead of dismissing it.
        alert.setPositiveButton(R.string.button_ok, null);
        final AlertDialog dlg = alert.show();
        Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newname = editText.getText().toString();
                // An empty name is ignored without a message.
                if (newname.length() == 0) return;
                // reject characters not allowed in file names
                char[] invalidChars = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
                // Dots are rejected, so the only dot in the final name is the one from ext.
                for (int i = 0; i < invalidChars.length; i++) {
                    if (newname.contains(invalidChars[i] + "")) {
                        Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                newname += ext;
                // Only a successful rename closes the dialog; otherwise a toast shows and the
                // dialog stays open.
                if (renameRomFile(item, newname)) {
                    dlg.dismiss();
                } else {
                    Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
    }

    /**
     * Renames the ROM and its save files together; both lists come from the same builder, so index
     * i pairs a source with its destination, and the ROM is appended last to each.
     */
    private boolean renameRomFile(RomInfo.Item item, String newName) {
        // The old path is read before renaming so replacePath can map it to the item's updated
        // file.
        String rpath = item.file.getRawPath();
        FileEx romFile = item.file;
        FileEx dstFile = FileEx.fromUriWithChildPath(this, item.file.getParentUri(), newName);
        ArrayList<FileEx> srcList = FileNameMan.createSaveFileList(this, romFile, item.romType);
        ArrayList<FileEx> dstList = FileNameMan.createSaveFileList(this, dstFile, item.romType);
        srcList.add(romFile);
        dstList.add(dstFile);
        // check exists
        for (int i = 0; i < srcList.size(); i++) {
            FileEx src = srcList.get(i);
            FileEx dst = dstList.get(i);
            if (dst.equals(src)) continue;
            if (dst.exists()) return false;
        }
        // rename
        for (int i = 0; i < srcList.size(); i++) {
            FileEx src = srcList.get(i);
            FileEx dst = dstList.get(i);
            if (dst.equals(src)) continue;
            if (src.exists()) {
                if (!src.renameTo(dst.getName())) return false;
            }
        }
        // update rom list item
        FileEx file = FileEx.fromPath(this, rpath);
        // After renaming, the item is refreshed, its stored path replaced, the section index
        // rebuilt and the list re-sorted around the item.
        item.update(this);
        RomListPreferences.replacePath(this, item.romType, file, item.file);
        mRomList.buildSectionIndex();
        sortRomList(item);

        return true;
    }

    private boolean checkStoragePermission() {
        // On non-legacy storage, access goes through document-tree grants, so this check always
        // passes; legacy storage needs WRITE_EXTERNAL_STORAGE.
        if (!DirGrantMan.isExternalStorageLegacy()) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_STORAGE);
    }

    private boolean checkNotificationPermission() {
        // Before TIRAMISU, posting notifications needs no runtime permission, so this returns
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestNotificationPermission() {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERMISSION_NOTIFICATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage result only re-applies the view type; a notification result resumes the
        // pending launch through requestDownloadFromDbx, granted or not.
        switch (requestCode) {
            case REQ_PERMISSION_STORAGE:
                switchListView();
                break;
            case REQ_PERMISSION_NOTIFICATION:
                if (mLastRomItem != null) {
                    requestDownloadFromDbx(mLastRomItem.file, mLastRomItem.romType);
                }
                break;
            default:
                break;
        }
    }

    private void showDataDirDocumentTree() {
        // Asks the user to grant the data directory through the document tree; the result returns
        // as REQ_CODE_DOCTREE_DATA.
        DirGrantMan.showDataDirDocumentTree(this, EnvironmentMan.getAppName(this), REQ_CODE_DOCTREE_DATA);
    }

    private void showRomDirDocumentTree() {
        // Opens the tree picker at the current root's URI; the result returns as
        // REQ_CODE_DOCTREE_ROM.
        DirGrantMan.showOpenRomDirDocumentTree(this, EnvironmentMan.getAppName(this), mRomRootDir.getUri(), REQ_CODE_DOCTREE_ROM);
    }

    private void onDocumentTreeResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or a result without a URI changes nothing and leaves the menu as it
        // was.
        if (resultCode != Activity.RESULT_OK) return;
        if (resultData.getData() == null) return;
        Uri uri = resultData.getData();
        switch (requestCode) {
            case REQ_CODE_DOCTREE_DATA:
                // The data grant changes permittedDataAccess, so the view is re-applied.
                DirGrantMan.takeDataDirPermission(this, uri);
                switchListView();
                break;
            case REQ_CODE_DOCTREE_ROM:
                // The ROM tree grant is made persistable, becomes the new root and starts a
                // rescan; the root is stored the next time savePreferences runs.
                DirGrantMan.takePersistableUriPermission(this, uri);
                mRomRootDir = FileEx.fromUri(this, uri);
                startRomScanDialog();
                break;
        }
        // Menu visibility depends on the data grant, so the menu is rebuilt.
        invalidateOptionsMenu();
    }

    /**
     * Checks whether a newly created file can be opened for reading; if creation fails the file
     * counts as unreadable, and the file is deleted after the attempt.
     */
    private boolean canReadTempFile() {
        FileEx temp = FileEx.fromPath(this, "/sdcard/temp.temp");
        if (!temp.createFile()) return false;
        boolean canRead = true;
        try {
            temp.openInputStream().close();
        } catch (Exception e) {
            canRead = false;
        }
        temp.delete();
        return canRead;
    }

    private void showLegacyStorageMessage() {
        // Warns only on legacy storage, with the permission granted, when the check file cannot be
        // read back.
        if (!DirGrantMan.isExternalStorageLegacy()) return;
        if (!checkStoragePermission()) return;
        if (canReadTempFile()) return;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(R.string.title_update_from_legacy);
        alt_bld.setMessage(R.string.msg_legacy_storage);
        alt_bld.setNegativeButton(R.string.button_ok, null);
        alt_bld.show();
    }
}

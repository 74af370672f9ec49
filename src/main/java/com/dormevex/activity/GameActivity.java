/*
 * Runs one game session on screen: it opens a ROM on a background task, builds the view, audio,
 * keypad, cheat and frame-pacing helpers, and runs frames on an EmuThread that calls back into
 * emulateFrame. The main thread and the emulation thread share mPaused and mRequestPause under
 * mSyncThreadLock, so pause and resume block until the emulation thread acknowledges at a frame
 * boundary. The lifecycle goes from onCreate to the init task, to startEmulation, then to a
 * handler message that starts the thread. onPause, onDestroy and finish call stopEmulation, which
 * flushes save RAM and writes the auto state. Menus, dialogs and handler messages drive save
 * states, screenshots, speed, turbo and exit.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.ads.AdUtils;
import com.dormevex.billing.PurchaseMan;
import com.dormevex.emu.R;
import com.dormevex.emulation.EmuAudio;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.emulation.EmuKeyPad;
import com.dormevex.emulation.EmuThread;
import com.dormevex.emulation.EmuView;
import com.dormevex.emulation.EmuVirtualPad;
import com.dormevex.emulation.FrameStabilizer;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.layout.EmuLayout;
import com.dormevex.ui.GameToast;
import com.dormevex.ui.InfoViews;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.GBCustomPalette;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.RomStateUtil;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements EmuThread.Callback, so onEmuThreadStart and emulateFrame run on the emulation thread,
 * while every other method is reached from lifecycle callbacks, dialogs or mHandler on the main
 * looper.
 */
public class GameActivity extends BaseActivity implements EmuThread.Callback {

    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 定数
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    // Extra
    protected static final String INTENT_PATH = "Path";
    /**
     * The result intent built by setResult echoes back the ROM path and this engine type, so the
     * caller can tell which game ended.
     */
    protected static final String INTENT_TYPE = "Type";
    protected static final String INTENT_AUTOLOAD = "AutoLoad";
    
    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, and
     * setShowAdOnResume decides from them whether an ad follows.
     */
    protected static final int REQ_CODE_PREFERENCES = 1;
    protected static final int REQ_CODE_STATE_LOAD = 2;
    protected static final int REQ_CODE_STATE_SAVE = 3;
    protected static final int REQ_CODE_CHEATLIST = 4;
    
    // Preference
    public static final int PREF_MAIN_FULLSCREEN    = R.string.pref_key_layout_fullscreen;
    public static final int PREF_ENABLE_CHEAT       = R.string.pref_key_other_enable_cheat;
    public static final int PREF_FF_SPEED           = R.string.pref_key_other_ff_speed;
    public static final int PREF_AUTO_HIDE_VPAD     = R.string.pref_key_vpad_auto_hide_vpad;
    public static final int PREF_HIDE_NAVBAR        = R.string.pref_key_layout_hide_navbar;
    public static final int PREF_CLOCK_BATTERY      = R.string.pref_key_layout_clock_battery;
    
    /**
     * The SGB border key is only read to choose the default for PREF_SGB in
     * setDefaultGBCPreferences, and is not loaded into a field.
     */
    public static final int PREF_SGB_BORDER         = R.string.pref_key_other_sgb_border;
    public static final int PREF_GB_PALETTE         = R.string.pref_key_other_gb_palette;
    public static final int PREF_SGB                = R.string.pref_key_other_sgb;
    
    // DefaultPreference
    public static final boolean DEF_MAIN_FULLSCREEN = true;
    public static final boolean DEF_ENABLE_CHEAT    = true;
    public static final float   DEF_FF_SPEED        = 2.0f;
    public static final boolean DEF_AUTO_HIDE_VPAD  = true;
    public static final boolean DEF_HIDE_NAVBAR     = true;
    public static final boolean DEF_CLOCK_BATTERY   = true;
    
    /**
     * DEF_SGB is 2, which equals SGB_ENABLED_WITH_BORDER.
     */
    public static final int DEF_GB_PALETTE   = 0;
    public static final int DEF_SGB               = 2;
    
    // Handler Message
    public static final int HANDLER_LICENSE_ERROR       = -1;
    /**
     * Messages below zero report errors from doFrame; the positive ones ask for a layout or render
     * pass on the main thread.
     */
    public static final int HANDLER_EMULATE_ERROR       = -2;
    public static final int HANDLER_NEED_UPDATE_SIZE    = 2;
    public static final int HANDLER_INIT_UPDATE_SIZE    = 3;
    public static final int HANDLER_REQUEST_RENDER      = 4;
    
    /**
     * saveState calls EmuEngine.saveState at most this many times before it reports failure.
     */
    protected static final int ERROR_RETRY = 3;
    
    // simulate SGB, border type
    public static final int SGB_DISABLED            = 0;
    /**
     * mSGB takes these three values; setGBCColorSettings maps each one to a pair of flags for
     * EmuEngine.setGBCGraphicSettings.
     */
    public static final int SGB_ENABLED             = 1;
    public static final int SGB_ENABLED_WITH_BORDER = 2;
    
    // その他
    protected static final int THREAD_PRIORITY_EMU = 6;
    /**
     * onCreate raises the UI thread to the maximum priority, and onEmuThreadStart sets the
     * emulation thread to 6.
     */
    protected static final int THREAD_PRIORITY_UI = Thread.MAX_PRIORITY;
    // 一時停止時にシンクロ終了を待つ間隔[ms]
    protected static final int THREAD_PAUSE_INTERVAL = 10;
    
    // 早送りの速度一覧
    protected final float[] SPEED_TABLE = new float[] {
            0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f
        };
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 変数
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // フレーム
    protected FrameLayout mFrame = null;
    
    // コントロール類
    protected EmuView mView = null;
    /**
     * These helpers are created in createControls and set to null in destroyControls; any call
     * between onDestroy and a new onCreate would find them null.
     */
    protected EmuAudio mAudio = null;
    protected EmuKeyPad mKeyPad = null;
    protected EmuCheat mCheat = null;
    protected EmuThread mThread = null;
    protected FrameStabilizer mFrameStabilizer = null;
    protected EmuLayout mLayout = null;
    protected InfoViews mInfoViews = null;
    protected AdUtils mAdUtils = null;
    
    /**
     * Non-null while the ROM is still being opened; onFinish clears it on success, and onResume
     * uses null as the sign that emulation may start.
     */
    protected ProgressAsyncTask mInitTask = null;
    
    // 状態
    protected boolean mPaused = true;
    /**
     * Bit mask of turbo keys; each of A, B, X and Y sets or clears two bits together (A is 0x1001,
     * bits 0 and 12), and the whole mask goes to both keypad and view.
     */
    protected int mTurboKeyState = 0;
    protected boolean mPad2Enabled = false;     // プレイヤー2対応かどうか
    protected boolean mSaveAutoState = false;   // オートステート保存すべき状態かどうか
    protected boolean mRamDirty = false;        // RAM更新されているかどうか
    protected boolean mHideVPad = false;        // 一時的にバーチャルパッドを非表示にするかどうか
    
    // 設定
    protected boolean mAutoHideVPad = DEF_AUTO_HIDE_VPAD;   // 自動的にバーチャルパッドを非表示にするかどうか
    protected boolean mHideNavBar = DEF_HIDE_NAVBAR;        // ナビゲーションバーを非表示にするかどうか
    protected boolean mToggleLR = false;                    // LRボタンのターボをトグルにするかどうか
    protected boolean mFullscreen = DEF_MAIN_FULLSCREEN;    // 全画面表示にするかどうか
    protected boolean mEnableCheat = DEF_ENABLE_CHEAT;      // チートのロード等を有効にするかどうか
    protected float mFFSpeed = DEF_FF_SPEED;                // 早送り速度
    /**
     * Starts true like mPaused, so a freshly started thread idles in emulateFrame until
     * resumeEmulation asks it to run.
     */
    protected boolean mRequestPause = true;                 // スレッドに一時停止要求を送っているかどうか
    
    /**
     * Monitor guarding the mPaused/mRequestPause pair; the UI thread waits on it and the emulation
     * thread notifies it.
     */
    protected Object mSyncThreadLock = new Object();
    
    /**
     * Set only by the exit dialog buttons; destroyAds passes it to AdUtils.onDestroy.
     */
    protected boolean mExitByUser = false;              // ユーザー操作でゲーム終了する場合true
    
    protected boolean mShowClockBattery = DEF_CLOCK_BATTERY;
    
    // メニュー類
    protected PopupMenu mPopupMenu = null;
    
    protected GameToast mGameToast = null;
    
    /**
     * Bound to the main looper, so messages sent from the emulation thread or from EmuKeyPad run
     * their UI work on the main thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };
    
    // ゲームボーイ、カラーの色
    protected int mGBPalette = DEF_GB_PALETTE;
    /**
     * Defaults apply until loadGBCPreferences reads the stored values, which it does only when the
     * engine supports GBC ROMs.
     */
    protected int mSGB = DEF_SGB;
    
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ハンドラー
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void onHandleMessage(Message msg) {
        // Runs on the main looper; the codes 100 to 104 and 200 come from senders elsewhere, such
        // as the keypad or view that get mHandler.
        switch (msg.what) {
        // Re-checks the layout without forcing it; updateLayout does nothing unless the frame size
        // changed.
        case HANDLER_NEED_UPDATE_SIZE:
            if (mThread != null) {
                updateLayout(false);
            }
            break;
        
        // Sent by startEmulation, so the thread starts only after a forced layout pass has given
        // the view and stabilizer their sizes.
        case HANDLER_INIT_UPDATE_SIZE:
            if (mThread != null) {
                updateLayout(true);
                mThread.start();
            }
            break;
        
        // The menu opens only while emulation runs, so a second press while the menu dialog holds
        // focus and the game is paused does nothing.
        case 104:   // メニューボタン
            if (mPaused == false) {
                showPopupMenu();
            }
            break;
        
        // The hotkey actions below pause first, so the emulation thread is idle while the state or
        // image is written, then resume.
        case 100:   // スクリーンショット
            pauseEmulation();
            saveScreenshot();
            resumeEmulation();
            break;
        
        case 101:   // クイックセーブ
            pauseEmulation();
            onKeyQuickSave();
            resumeEmulation();
            break;
        
        case 102:   // クイックロード
            pauseEmulation();
            onKeyQuickLoad();
            resumeEmulation();
            break;
        
        case 103:   // 早送り切り替え
            pauseEmulation();
            onKeyFastForward();
            resumeEmulation();
            break;
        
        // An emulation error ends the session through finish(false), which also rolls back state.
        case HANDLER_EMULATE_ERROR:
            Toast.makeText(GameActivity.this, R.string.msg_game_error_emulation, Toast.LENGTH_SHORT).show();
            finish(false);
            break;
            
        // Lets the emulation thread ask for a redraw, and lets updateLayout refresh the paused
        // screen after a resize.
        case HANDLER_REQUEST_RENDER:
            if (mView != null) {
                mView.requestRender();
            }
            break;
            
        // The virtual pad is hidden only when the auto-hide preference is on; the hide is applied
        // through setVPadEnabled, which also relays out.
        case 200:   // バーチャルパッド自動非表示
            if (mAutoHideVPad == true) {
                mHideVPad = true;
                setVPadEnabled( !mHideVPad );
            }
            break;
        
        }
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 初期化・解放処理
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void createControls(int system) {
        // Builds the helpers in dependency order: the layout needs the system's spec flags, the
        // view needs the frame, handler and layout, and InfoViews needs the layout density.
        mFrame = (FrameLayout)findViewById(R.id.game_framelayout);
        mLayout = new EmuLayout(this, EmuEngine.getSpecFlags(system));
        mView = (EmuView)findViewById(R.id.game_emuview);
        
        mView.setInitialParams(this, mFrame, mHandler, mLayout);
        mAudio = new EmuAudio(this);
        mKeyPad = new EmuKeyPad(this, mHandler);
        mCheat = new EmuCheat();
        mThread = new EmuThread(this);
        mFrameStabilizer = new FrameStabilizer(this, mFrame);
        mInfoViews = new InfoViews(this, getLayoutDensity(), mFrame);
        
        // ナビゲーションバーを表示するとフルスクリーンが解除されるのを検知する
        mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the navigation bar comes back while the game runs, it is hidden again;
                // while paused or before controls exist it is left visible.
                if (visibility ==View.SYSTEM_UI_FLAG_VISIBLE) {
                    if (mThread == null || mPaused) {
                        return;
                    }
                    
                    hideNavBar(true);
                }
            }
        });
    }
    
    /**
     * Releases the helpers in the reverse order of their use; the thread must already be stopped,
     * which onDestroy ensures by calling stopEmulation first.
     */
    protected void destroyControls() {
        if (mKeyPad != null) {
            mKeyPad.onDestroy();
            mKeyPad = null;
        }
        
        if (mInfoViews != null) {
            mInfoViews.onDestroy(this);
            mInfoViews = null;
        }
        
        if (mView != null) {
            mView.uninit();
            mView = null;
        }
        
        if (mLayout != null) {
            mLayout.uninit();
            mLayout = null;
        }
        
        mAudio = null;
        mCheat = null;
        
        // Clearing mThread makes pauseEmulation, resumeEmulation and the handler cases return
        // early from then on.
        mThread = null;
        mFrameStabilizer = null;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 終了
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 終了時のアクティビティの戻り値をセットするヘルパー関数
    protected void setResult(boolean withSave) {
        // Path and type are read back from the launching intent, so the result matches the ROM
        // that was opened even if the game changed state.
        String path = getIntent().getStringExtra(INTENT_PATH);
        int engine = getIntent().getIntExtra(INTENT_TYPE, 0);
        Intent data = new Intent();
        data.putExtra(INTENT_PATH, path);
        data.putExtra(INTENT_TYPE, engine);
        setResult(withSave ? RESULT_OK : RESULT_CANCELED, data);
    }
    
    /**
     * Leaves the game; withSave false asks RomStateUtil to roll back state and returns
     * RESULT_CANCELED, true returns RESULT_OK.
     */
    protected void finish(boolean withSave) {
        // The rollback request is made before stopEmulation and closeROM, which run in both cases.
        if (withSave == false) {
            RomStateUtil.requireRollbackState();
        }
        
        // The result must be set before finish() for the caller to receive it.
        setResult(withSave);
        
        // Stops the thread and writes save RAM and the auto state before the ROM is closed.
        stopEmulation();
        RomStateUtil.closeROM(this);
        finish();
    }
    
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // アクティビティ制御
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The UI thread gets THREAD_PRIORITY_UI here; the emulation thread lowers its own priority
        // in onEmuThreadStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        Thread.currentThread().setPriority(THREAD_PRIORITY_UI);
        if( getSupportActionBar() != null ) {
            getSupportActionBar().hide();
        }

        // Auto-load of the last auto state defaults to true when the extra is absent.
        boolean autoLoadState = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);
        // インテントを取得
        String path = getIntent().getStringExtra(INTENT_PATH);
        final int system = getIntent().getIntExtra(INTENT_TYPE, 0);
        
        // The ROM handle is built on the UI thread; the slow open and state load run in the task
        // below.
        final FileEx romFile = FileEx.fromPath(this, path);
        // onTask opens the ROM, loads the auto state and deletes the undo state off the UI thread;
        // onFinish then starts emulation or quits with an error toast.
        mInitTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {
            @Override
            public Object onTask() {
                // ROMオープン
                RomStateUtil.openROM(GameActivity.this, romFile);
                // オートセーブロード
                if(autoLoadState) {
                    loadAutoState();
                }
                // アンドゥセーブを削除
                deleteUndoState();

                return null;
            }
            
            // EmuEngine.isOpened decides success, since onTask returns null in every case.
            @Override
            public void onFinish(Object result) {
                if (EmuEngine.isOpened() == false) {
                    Toast.makeText(GameActivity.this, R.string.msg_game_error_open_file, Toast.LENGTH_SHORT).show();
                    finish(false);
                }
                else {
                    // mInitTask is cleared before startEmulation so a later onResume also starts
                    // emulation; while it is non-null, onResume leaves starting to this callback.
                    mInitTask = null;
                    startEmulation();
                }
            }
            
        });
        
        // Ads come first because updateLayout, which the first layout pass runs, calls
        // mAdUtils.resetBannerAd.
        initAds();
        // Controls must exist before initEmulation, which pushes turbo, LR-toggle and player-2
        // settings into mView and mKeyPad.
        createControls(system);
        initEmulation();
        mInfoViews.onCreate(this);
        
        setFullscreen( true );
        // Hidden here once, right after setFullscreen may have shown it, so the clock and battery
        // views stay out of sight while loading.
        mInfoViews.setVisibility( View.INVISIBLE );  // この時点で一度インフォビューを非表示
        
        // Started last, so every helper that onFinish and startEmulation use already exists.
        mInitTask.start();
    }

    /**
     * Shows a loading dialog for 500 ms after a multi-window switch; failures of the delayed
     * dismiss are ignored.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // 短時間だけ読み込み中ダイアログを表示
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.msg_game_loading_ads));
        dialog.show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                }catch(Exception e){
                }
            }
        },500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Cancels and joins the init task first, so the ROM is not being opened in the background
     * while emulation stops and the ROM is closed.
     */
    @Override
    public void onDestroy() {
        if (mInitTask != null) {
            mInitTask.cancel();
            mInitTask.join();
        }
        
        // Must run before destroyControls, because stopEmulation uses mThread, mCheat, mAudio,
        // mKeyPad and mFrameStabilizer.
        stopEmulation();
        destroyControls();
        
        destroyAds();
        RomStateUtil.closeROM(this);
        
        super.onDestroy();
    }
    
    /**
     * Going to the background stops the emulation thread fully, flushing save RAM and the auto
     * state, rather than just pausing it.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        stopEmulation();
        
        mView.onPause();
        mKeyPad.onPause();
        
        mAdUtils.onPause();
        
        // Runs after stopEmulation, so the notification image is built once the thread has
        // stopped.
        RomStateUtil.updateNotificationBitmap(this);
    }
    
    /**
     * Turns on the layout restriction once, with a long toast, when AdUtils reports it and the
     * layout does not have it yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (AdUtils.isRestrictionEnabled(this)
               && mLayout.getRestrictionEnabled() == false)
        {
            mLayout.setRestrictionEnabled(true);
            String msg = getString(R.string.msg_game_restriction);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        
        mAdUtils.onResume();
        
        // While the init task runs, starting is left to its onFinish; after that every resume
        // restarts the thread that onPause stopped.
        if (mInitTask == null) {
            mView.onResume();
            mKeyPad.onResume();
            
            startEmulation();
        }
    }
    
    /**
     * Rebuilds the menu on each call; showPopupMenu also calls this to fill its own Menu, so the
     * cheat item follows mEnableCheat in both.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.game, menu);
        menu.findItem(R.id.menu_game_cheat).setVisible(mEnableCheat);
        PurchaseMan.preparePurchaseMenu(this, menu);

        return true;
    }
    
    /**
     * Shared by the options menu and the popup MenuDialog; returns false for ids it does not
     * handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_game_reset) {
            showResetDlg();
            return true;
        }
        else if (id == R.id.menu_game_preferences) {
            showPreferencesActivity();
            return true;
        }
        else if (id == R.id.menu_game_exit) {
            showExitDlg();
            return true;
        }
        else if (id == R.id.menu_game_load_state) {
            showStateListActivity(REQ_CODE_STATE_LOAD);
            return true;
        }
        else if (id == R.id.menu_game_save_state) {
            showStateListActivity(REQ_CODE_STATE_SAVE);
            return true;
        }
        else if (id == R.id.menu_game_controller) {
            showControllerDlg();
            return true;
        }
        else if (id == R.id.menu_game_screenshot) {
            saveScreenshot();
            return true;
        }
        else if (id == R.id.menu_game_fastforward) {
            showSpeedSelectDlg();
            return true;
        }
        else if (id == R.id.menu_game_cheat) {
            showCheatListActivity();
            return true;
        }
        else if (id == R.id.menu_purchase) {
            PurchaseMan.showPurchaseMessage(this);
            return true;
        }

        return false;
    }
    
    
    
    /**
     * The keypad gets the first chance at every key; only keys it does not consume reach the
     * back-key handling and super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mKeyPad.onKeyDown(keyCode, event) == true) {
            return true;
        }
        
        switch( keyCode ) {

        // Back shows the exit dialog on touch devices; without a touchscreen it opens the popup
        // menu, since there may be no other way to reach it.
        case KeyEvent.KEYCODE_BACK:
            if (EnvironmentMan.isExistTouchScreen(this))     // タッチスクリーンがある場合
            {
                showExitDlg();
            }
            else {                                  // タッチスクリーンが無い時は戻るボタンでメニュー表示
                showPopupMenu();
            }
            // Returns false without calling super.onKeyDown.
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Key releases go to the keypad first, so pressed emulated buttons are released.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyPad.onKeyUp(keyCode, event) == true) {
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Focus loss, such as a dialog or menu opening, pauses the running thread without stopping it;
     * regaining focus clears view and keypad input and resumes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // reset() runs before resuming, so input held when focus was lost does not stay latched.
        if (hasFocus) {
            mView.reset();
            mKeyPad.reset();
            resumeEmulation();
        }
        else
        {
            pauseEmulation();
        }
    }

    /**
     * On return, onActivityResult calls onPreferencesActivityResult; the settings are read again
     * by loadPreferences at the next startEmulation.
     */
    protected void showPreferencesActivity() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivityForResult(intent, REQ_CODE_PREFERENCES);
    }
    
    /**
     * Opens the state list in load or save mode for the current ROM; any other request code opens
     * it in load mode with that code.
     */
    protected void showStateListActivity(int reqCode) {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        // isSave stays false unless the code is REQ_CODE_STATE_SAVE.
        boolean isSave = false;
        if (reqCode == REQ_CODE_STATE_LOAD) {
            isSave = false;
        }
        else if (reqCode == REQ_CODE_STATE_SAVE) {
            isSave = true;
        }
        
        Intent intent = new Intent(this, StateListActivity.class);
        intent.putExtra(StateListActivity.INTENT_SAVE, isSave);
        intent.putExtra(StateListActivity.INTENT_SAVEPATH, EmuEngine.getCurROMFullPath());
        startActivityForResult(intent, reqCode);
    }

    /**
     * Does nothing when no ROM is open or cheats are turned off in preferences.
     */
    protected void showCheatListActivity() {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        if (mEnableCheat == false)  {
            return;
        }

        Intent intent = null;
        // ゲームボーイアドバンス
        if(EmuEngine.getCurROMType() == EmuEngine.ROM_TYPE_GBA) {
            // GBA ROMs get their own cheat list activity; every other ROM type uses
            // CheatListActivity.
            intent = new Intent(this, GbaCheatListActivity.class);
        }else{
            intent = new Intent(this, CheatListActivity.class);
        }
        startActivityForResult(intent, REQ_CODE_CHEATLIST);
    }

    /**
     * The builder is returned unshown; showExitDlg shows it.
     */
    protected AlertDialog.Builder createExitDlgBuilder()
    {
        // The play time is read once, when the dialog is built, so it does not update while the
        // dialog stays open.
        final String playTime = getPlayTime();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( EnvironmentMan.getAppName(this) );
        // The message is the exit prompt followed by getPlayTime(), for example "... 1:15".
        builder.setMessage(getString(R.string.msg_game_exit) + " " + playTime);
        builder.setPositiveButton(R.string.button_game_exit_with_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both exit buttons set mExitByUser before finishing, so destroyAds reports a user
                // exit; the save button passes true, the other false.
                mExitByUser = true;
                finish(true);
            }
        });
        builder.setNeutralButton(R.string.button_game_exit_without_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mExitByUser = true;
                finish(false);
            }
        });
        // Cancel has no listener and only closes the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);
        
        return builder;
    }
    
    /**
     * With no ROM open there is nothing to save, so it quits at once with finish(false).
     */
    protected void showExitDlg() {
        // This path covers a failed open or a back press during loading.
        if (EmuEngine.isOpened() == false) {
            finish(false);
            return;
        }
        
        createExitDlgBuilder().show();
    }
    
    /**
     * Asks for confirmation; OK runs resetEmulation, which stores an undo state first.
     */
    protected void showResetDlg() {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_game_reset);
        builder.setMessage(R.string.msg_game_reset);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetEmulation();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }
    
    
    /**
     * Builds a multi-choice list whose entries depend on the ROM: hide-pad, turbo A and B always,
     * then turbo X/Y, toggle LR and player 2 only when the engine flags allow them.
     */
    protected void showControllerDlg() {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // ターボ対象のキービット(A, B, X, Y)
        boolean checkedTurboA = (mTurboKeyState & 0x1001) != 0;
        // A box is shown as checked if either of its two bits is set in mTurboKeyState.
        boolean checkedTurboB = (mTurboKeyState & 0x2002) != 0;
        boolean checkedTurboX = (mTurboKeyState & 0x400400) != 0;
        boolean checkedTurboY = (mTurboKeyState & 0x800800) != 0;
        // itemId and itemValue grow in step, so position N in the dialog maps back to itemId[N];
        // with no X/Y, LR or pad-2 flags the list has three entries.
        final ArrayList<Integer> itemId = new ArrayList<Integer>();
        ArrayList<Boolean> itemValue = new ArrayList<Boolean>();
        itemId.add(R.string.title_game_ctrl_hide_vpad);
        itemValue.add(mHideVPad);
        itemId.add(R.string.title_game_ctrl_turbo_a);
        itemValue.add(checkedTurboA);
        itemId.add(R.string.title_game_ctrl_turbo_b);
        itemValue.add(checkedTurboB);
        // X and Y are added only together and only with FLAG_BUTTON_XY, so the indices of later
        // entries shift by two.
        if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_BUTTON_XY)) {
            itemId.add(R.string.title_game_ctrl_turbo_x);
            itemValue.add(checkedTurboX);
            itemId.add(R.string.title_game_ctrl_turbo_y);
            itemValue.add(checkedTurboY);
        }
        if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_BUTTON_LR)) {
            itemId.add(R.string.title_game_ctrl_toggle_lr);
            itemValue.add(mToggleLR);
        }
        if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_PAD2)) {
            itemId.add(R.string.title_game_ctrl_player2);
            itemValue.add(mPad2Enabled);
        }
        
        // AlertDialog needs plain arrays, so the lists are copied in the same order.
        boolean[] value = new boolean[itemValue.size()];
        for (int i = 0; i < value.length; i += 1) {
            value[i] = itemValue.get(i);
        }
        
        String[] text = new String[itemId.size()];
        for (int i = 0; i < itemId.size(); i += 1) {
            text[i] = getString(itemId.get(i));
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_game_controller);
        builder.setPositiveButton(R.string.button_ok, null);
        // Each change is applied as it is made; OK only closes the dialog, so there is no cancel
        // that undoes changes.
        builder.setMultiChoiceItems(text, value, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                
                // The entry is identified by its string resource id rather than its position,
                // since positions vary with the engine flags.
                int id = itemId.get(which);
                
                // Hiding the pad here sets the same mHideVPad flag that the auto-hide message
                // sets.
                if (id == R.string.title_game_ctrl_hide_vpad) {
                    mHideVPad = isChecked;
                    setVPadEnabled( !mHideVPad );
                }
                else if (id == R.string.title_game_ctrl_turbo_a) {
                    // Checking sets both bits of the button and unchecking clears both; the full
                    // mask goes to keypad and view each time.
                    if (isChecked) {
                        mTurboKeyState |= 0x1001;
                    }
                    else {
                        mTurboKeyState &= ~0x1001;
                    }
                    setTurbo(mTurboKeyState);
                }
                else if (id == R.string.title_game_ctrl_turbo_b) {
                    if (isChecked) {
                        mTurboKeyState |= 0x2002;
                    }
                    else {
                        mTurboKeyState &= ~0x2002;
                    }
                    setTurbo(mTurboKeyState);
                }
                else if (id == R.string.title_game_ctrl_turbo_x) {
                    if (isChecked) {
                        mTurboKeyState |= 0x400400;
                    }
                    else {
                        mTurboKeyState &= ~0x400400;
                    }
                    setTurbo(mTurboKeyState);
                }
                else if (id == R.string.title_game_ctrl_turbo_y) {
                    if (isChecked) {
                        mTurboKeyState |= 0x800800;
                    }
                    else {
                        mTurboKeyState &= ~0x800800;
                    }
                    setTurbo(mTurboKeyState);
                }
                else if (id == R.string.title_game_ctrl_toggle_lr) {
                    mToggleLR = isChecked;
                    mView.setEnableToggleLR(mToggleLR);
                }
                else if (id == R.string.title_game_ctrl_player2) {
                    mPad2Enabled = isChecked;
                    mView.setPad2Enabled(mPad2Enabled);
                }
            }
        });
        builder.show();
    }
    
    // 早送り速度選択ダイアログ表示
    protected void showSpeedSelectDlg() {
        // Does nothing with no ROM open, because the stabilizer speed would not apply.
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // Finds the index of the current speed in SPEED_TABLE by exact float match; the table
        // values are exact binary fractions, so a speed set from the table matches.
        float curSpeed = mFrameStabilizer.getSpeed();
        // If no entry matches, the first item (0.25) is preselected.
        int selected = 0;
        for (int i = 0; i < SPEED_TABLE.length; i += 1) {
            if (curSpeed == SPEED_TABLE[i]) {
                selected = i;
                break;
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_game_speed);
        builder.setNegativeButton(R.string.button_cancel, null);
        // R.array.title_array_speed must list its labels in the same order as SPEED_TABLE, since
        // which is used to index both.
        builder.setSingleChoiceItems(R.array.title_array_speed, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 速度変更
                setSpeed( SPEED_TABLE[which] );
                // 等速以外ならデフォルト変更
                if( SPEED_TABLE[which] != 1.0f ) {
                    // Only speeds other than 1.0 become the fast-forward speed, so picking 4.0
                    // makes later fast-forward toggles switch between 1.0 and 4.0, while picking
                    // 1.0 keeps the old value.
                    mFFSpeed = SPEED_TABLE[which];
                    PreferencesMan.setFloat(GameActivity.this, PREF_FF_SPEED, mFFSpeed);
                }
                
                // A single-choice list stays open after a click, so it is dismissed here.
                dialog.dismiss();
            }
        });
        
        builder.show();
    }
    
    
    // bitmap ファイル保存
    protected boolean saveScreenShotFile(FileEx file, boolean jpegCompress) {
        // Returns false when the view gives no bitmap; otherwise the bitmap is recycled before
        // returning in every case.
        Bitmap bmp = mView.createScreenBitmap();
        if (bmp == null) {
            return false;
        }
        
        // Any exception from opening, compressing or flushing leaves result false; close runs
        // separately so a failed write still closes the stream.
        OutputStream os = null;
        boolean result = false;
        try {
            os = file.openOutputStream();
            // State thumbnails use JPEG at quality 90; screenshots use lossless PNG, where the
            // quality value 100 has no effect.
            if( jpegCompress ) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            else {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            os.flush();
            result = true;
        }
        catch (Exception e) {
        }
        // A close failure after a successful flush still returns true.
        if( os != null ) {
            try {
                os.close();
            }
            catch (Exception e) {
            }
        }
        // The bitmap is recycled here because nothing else keeps it.
        bmp.recycle();
        bmp = null;
        return result;
    }
    
    /**
     * Tells the media scanner about the new file, with a MIME type that matches the compression
     * chosen.
     */
    protected void registerScreenShotFile(String filePath, boolean jpegCompress) {
        
        // 画像をメディアスキャナーで登録
        MediaScannerConnection.scanFile(getApplicationContext(), 
                new String[] { filePath },
                new String[] { jpegCompress ? "image/jpeg" : "image/png" }, null);
    }
    
    /**
     * Writes a PNG named after the ROM into the screenshot folder, picking the first free name.
     */
    protected void saveScreenshot() {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // If the folder cannot be created the user gets an error toast and nothing is written.
        if (FileNameMan.createScreenShotDir(this) == false) {
            String msg = getString(R.string.msg_game_error_screenshot);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The folder is resolved only after createScreenShotDir has succeeded.
        FileEx dir = FileNameMan.getScreenShotDir(this);

        // The counter decides the suffix: 0 gives "Name.png", 1 gives "Name (1).png", 2 gives
        // "Name (2).png", and so on.
        int i = 0;
        // The loop ends only at the first name that does not exist, whether the save then succeeds
        // or not.
        while (true) {
            String nameBase;
            if (i == 0) {
                nameBase = EmuEngine.getCurRomFile().getDisplayName() +".png" ;
            }
            else {
                nameBase = EmuEngine.getCurRomFile().getDisplayName() + " ("+i+").png" ;
            }
            
            // Each candidate is built as a child of the folder URI, so exists() tests that exact
            // name.
            FileEx file = FileEx.fromUriWithChildPath(this, dir.getUri(), nameBase);
            // Existing files are skipped, never overwritten; a file is registered and announced
            // only when the bitmap was written.
            if (file.exists() == false) {
                if (saveScreenShotFile(file, false)) {
                    registerScreenShotFile(file.getRawPath(), false);
                    String msg = String.format(getString(R.string.msg_game_format_save_screenshot), file.getName());
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    String msg = getString(R.string.msg_game_error_screenshot);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            i += 1;
        }
    }
    
    /**
     * Every result, including a cancel, is routed by request code; the ad flag is then set for all
     * codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch( requestCode ) {

        case REQ_CODE_PREFERENCES:
            onPreferencesActivityResult(resultCode, data);
            break;
        
        case REQ_CODE_STATE_LOAD:
        case REQ_CODE_STATE_SAVE:
            onStateListActivityResult(requestCode, resultCode, data);
            break;
            
        case REQ_CODE_CHEATLIST:
            onCheatListActivityResult(resultCode, data);
            break;
        }
        
        // Runs after the result handlers, so the ad choice follows any state load or save.
        setShowAdOnResume(requestCode);
    }
    
    /**
     * Empty on purpose; preference changes take effect when startEmulation calls loadPreferences
     * again.
     */
    protected void onPreferencesActivityResult(int resultCode, Intent data) {
        
    }
    
    protected void onCheatListActivityResult(int resultCode, Intent data) {
    }
    
    /**
     * Acts only when the list returned RESULT_OK and a ROM is still open; otherwise data is not
     * read.
     */
    protected void onStateListActivityResult(int reqCode, int resultCode, Intent data) {
        // On RESULT_OK the returned data carries the state name and slot id.
        boolean result = resultCode == RESULT_OK;
        if (result && EmuEngine.isOpened()) {
            String title = data.getStringExtra(StateListActivity.INTENT_STATENAME);
            // -100: 選択なし
            int autoId = data.getIntExtra(StateListActivity.INTENT_STATEID, StateListActivity.STATEID_ERROR);

            // STATEID_ERROR is also the value when the extra is absent, so a missing id does
            // nothing.
            if (autoId != StateListActivity.STATEID_ERROR) {
                if (reqCode == REQ_CODE_STATE_LOAD) {
                    onLoadState(title, autoId);
                }
                else if (reqCode == REQ_CODE_STATE_SAVE) {
                    onSaveState(title, autoId);
                }
            }
        }
    }
    
    // インゲームメニューからステート保存
    protected void onSaveState(String title, int autoId) {
        // No state is written for the error id.
        if (autoId == StateListActivity.STATEID_ERROR) {
            return;
        }
        
        int type = EmuEngine.getCurROMType();
        FileEx romFile = EmuEngine.getCurRomFile();
        FileEx ssFile = FileNameMan.getSaveStateFile(this, romFile, type, autoId);
        FileEx bmpFile = FileNameMan.getSaveStateBitmapFile(this, romFile, type, autoId);
        
        // 連続呼び出し対応
        if (mGameToast != null) {
            // A toast still on screen from an earlier save is cancelled first, so repeated saves
            // do not stack messages.
            mGameToast.cancel();
            mGameToast = null;
        }
        
        // saveState retries up to ERROR_RETRY times; the thumbnail is written only when the state
        // file succeeded.
        if (saveState(ssFile) == false) {
            String msg = String.format(getString(R.string.msg_format_state_save_error), title);
            mGameToast = GameToast.makeText(this, msg, 2000);
            mGameToast.show();
            return;
        }
        
        // The thumbnail result is ignored, so a state without an image is still reported as saved.
        saveScreenShotFile(bmpFile, true);
        
        // The success message takes no arguments, while the error message is formatted with the
        // slot title.
        String msg = String.format(getString(R.string.msg_format_state_save));
        mGameToast = GameToast.makeText(this, msg, 2000);
        mGameToast.show();
    }
    
    /**
     * Loads a slot or the undo state and returns false, with a toast at the top of the screen,
     * when the load fails.
     */
    protected boolean onLoadState(String title, int autoId) {
        int type = EmuEngine.getCurROMType();
        FileEx stateFile = null;
        // The error id returns false at once without a toast.
        if (autoId == StateListActivity.STATEID_ERROR) {
            return false;
        }
        else if (autoId != StateListActivity.STATEID_UNDO) {
            // Before loading a normal slot the current game is written to the undo state, so the
            // load can be reverted by loading STATEID_UNDO.
            stateFile = FileNameMan.getSaveStateFile(this, EmuEngine.getCurRomFile(), type, autoId);
            // The undo save runs before loadState, so it captures the game before the load.
            saveUndoState();
        }
        else {
            // -1: アンドゥ用ステートをロード
            stateFile = FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile());
        }
        
        // On success loadState has also re-applied cheats to the loaded state.
        if (loadState(stateFile) == false) {
            Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), title), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return false;
        }

        return true;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Layout系処理
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void initLayout() {
        // レイアウト初期化
        mView.uninit();
        // The view is uninitialised before the layout is rebuilt and initialised after, because it
        // depends on the layout's values.
        mLayout.init(getLayoutDensity());
        mView.init(this);
    }
    
    /**
     * Reverses initLayout; stopEmulation calls this when the thread stops.
     */
    protected void uninitLayout() {
        mView.uninit();
        mLayout.uninit();
    }
    
    // コントロールのレイアウト更新処理
    protected void updateLayout(boolean forced) {
        // Any exception in the layout pass is swallowed, so a failed pass leaves the old layout in
        // place.
        try {
            // Without forced, the work is skipped unless the frame's size differs from what the
            // layout last saw.
            if (forced || mLayout.isLayoutChanged(mFrame)) {
                mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
                mView.updateLayout();

                mFrameStabilizer.updateLayout();
                
                // A paused thread draws nothing, so a render is requested to show the frame at the
                // new size.
                if (mPaused) {
                    mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);
                }

                // Menus that are open would be placed for the old size, so they are closed.
                if (mPopupMenu != null ) {
                    mPopupMenu.dismiss();
                }
                closeOptionsMenu();
                
                // The banner is reset each time the layout changes.
                mAdUtils.resetBannerAd();
            }
        }
        catch (Exception e) {
        }
    }
    
    
    
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // エミュレーション制御系
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    // エミュレーション環境初期化
    protected void initEmulation() {
        // Loads preferences and clears turbo, LR toggle and player 2, so every new session starts
        // with these controller options off.
        loadPreferences();
        // Field and helpers are reset together so the controller dialog reads a state that matches
        // the pad.
        mTurboKeyState = 0;
        setTurbo(0);
        mToggleLR = false;
        mView.setEnableToggleLR(false);
        mPad2Enabled = false;
        mView.setPad2Enabled(false);
    }
    
    // エミュレーションスレッド開始処理
    // 開始出来た場合trueを返す
    protected boolean startEmulation() {
        // Returns false when no ROM is open or the thread already runs; onResume and the init
        // task's onFinish may both call this.
        if (EmuEngine.isOpened() == false) {
            return false;
        }
        
        // This guard makes a second call in the same session harmless.
        if (mThread.isStarted()) {
            return false;
        }

        // ゲーム開始時に一度ロード
        loadPreferences();
        
        // 向き固定設定を反映
        PreferencesMan.setRequestedOrientation(this);
        // レイアウト初期化
        initLayout();
        
        // 各ガジェット初期化
        mAudio.init(this);
        // Helpers are initialised before resetCheat and before the thread starts; the stabilizer
        // needs the audio object for its timing.
        mKeyPad.init(this);
        mFrameStabilizer.init(this, mAudio);
        
        // チートを再設定
        resetCheat();

        // Enters fullscreen and hides the navigation bar as preferences allow, both read from the
        // preferences just loaded.
        setFullscreen( true );
        hideNavBar(true);
        
        // フレームバッファリセット
        mView.setVisibility(View.VISIBLE);
        // Resets the view's frame buffer before it becomes active again.
        mView.reset();
        
        // スリープ無効化
        mView.setKeepScreenOn(true);

        // レイアウト更新後にスレッドを開始する
        mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);
        
        // Applies GBC palette and SGB settings to the engine; for any other ROM type it does
        // nothing.
        setGBCColorSettings();
        
        return true;
    }
    
    // エミュレーションスレッド停止処理
    protected void stopEmulation() {
        // Does nothing when no ROM is open or the thread was never started, so onPause, onDestroy
        // and finish can all call it.
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // The thread is stopped before flushing and saving, so no frame runs while save RAM and
        // the state are written.
        if (mThread.isStarted() == false) {
            return;
        }
        
        // スレッド停止
        mThread.stop();
        
        // セーブ状態に関する処理
        flushSaveRAM();
        // Writes the auto state only if a frame ran since the last auto save; doFrame sets that
        // flag.
        saveAutoState();
        
        // コントローラ、サウンド、チートの破棄
        uninitLayout();
        // Helpers are released only after the saves, since the auto state thumbnail needs the
        // view's bitmap.
        mCheat.uninit(true);
        mAudio.uninit();
        mKeyPad.uninit();
        mFrameStabilizer.uninit();

        // Leaves fullscreen and shows the navigation bar again, unless the preference keeps it
        // hidden.
        setFullscreen( false );
        hideNavBar(false);
        mView.setKeepScreenOn(false);
    }
    
    // エミュレーションを一時停止し、音声出力を行わなくする
    protected void pauseEmulation() {
        // Safe to call before createControls or after destroyControls; it returns when there is no
        // thread or it is already paused.
        if (mThread == null) {
            return;
        }
        
        // Already paused means nothing to wait for, so the blocking request below is skipped.
        if (mPaused) {
            return;
        }

        // Blocks until the emulation thread confirms the pause, so audio is paused only once no
        // frame is running.
        requestSyncThreadState(true);
        
        // Audio and the navigation bar change only after the pause is confirmed.
        mAudio.pause();
        hideNavBar(false);
        mView.setKeepScreenOn(false);
    }
    
    
    /**
     * Mirrors pauseEmulation: it prepares screen, navigation bar, audio and pacing, then releases
     * the thread.
     */
    protected void resumeEmulation() {
        // Returns when there is no thread or emulation is not paused.
        if (mThread == null) {
            return;
        }
        
        if (mPaused == false) {
            return;
        }

        // Keeps the screen on while the game runs; pauseEmulation and stopEmulation turn this off.
        mView.setKeepScreenOn(true);
        hideNavBar(true);
        
        mAudio.resume();
        // The stabilizer is reset so the time spent paused is not counted as lag when frames start
        // again.
        mFrameStabilizer.reset();

        // The resume request comes last, after audio and pacing are ready for the next frame.
        requestSyncThreadState(false);
    }
    
    /**
     * Posts a pause or resume request to the emulation thread and waits for emulateFrame to apply
     * it through syncThreadState.
     */
    protected void requestSyncThreadState(boolean pauseReq) {
        // Both fields are read and written only while holding this lock.
        synchronized (mSyncThreadLock) {
            // With no live thread nobody would notify, so both fields are set directly and the
            // caller does not block.
            if (mThread.isAlive() == false) {
                // スレッドが存在しない場合即処理
                mRequestPause = pauseReq;
                mPaused = pauseReq;
                return;
            }
            
            // The request is set inside the lock before wait() releases it, so the emulation
            // thread sees the new value on its next syncThreadState.
            try {
                // An interrupted wait is swallowed; the caller then returns even if the thread has
                // not yet applied the request.
                mRequestPause = pauseReq;
                // The caller waits here until the emulation thread calls notify in
                // syncThreadState.
                mSyncThreadLock.wait();
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Called by the emulation thread at the start of each frame; it applies a pending request and
     * wakes the waiting UI thread.
     */
    protected boolean syncThreadState() {
        // Returns true only on the frame where a change was applied.
        synchronized (mSyncThreadLock) {
            // A change is pending when mPaused differs from mRequestPause; for example after
            // resumeEmulation mPaused is true and mRequestPause is false, so mPaused becomes false
            // and the waiter is woken.
            if (mPaused != mRequestPause) {
                mPaused = mRequestPause;
                mSyncThreadLock.notify();
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    /**
     * Reads both fields under the lock so the pair is consistent.
     */
    protected boolean isSyncedThreadState() {
        synchronized (mSyncThreadLock) {
            return mPaused == mRequestPause;
        }
    }
    
    // エミュレーションリセット
    protected void resetEmulation() {
        // The undo state is written before the reset, so loading STATEID_UNDO returns to the game
        // before the reset.
        saveUndoState();

        // Helpers are reset before the engine, so no input, audio or pacing from before the reset
        // carries over.
        mView.reset();
        mAudio.reset();
        mKeyPad.reset();
        mFrameStabilizer.reset();
        // The engine reset comes last.
        EmuEngine.reset();            
    }
    
    // ステートファイル読み込み
    protected boolean loadState(FileEx stateFile) {
        // On failure the cheats stay as they were; only a successful load re-applies them.
        boolean result = EmuEngine.loadState(this, stateFile);
        if (result == false) {
            return false;
        }
        // Cheats are uninstalled and applied again, so the loaded state gets them.
        resetCheat();
        
        return true;
    }
    
    // ステートファイル書き込み
    protected boolean saveState(FileEx stateFile) {
        // Retries up to ERROR_RETRY (3) times and returns true on the first success.
        for (int i = 0; i < ERROR_RETRY; i += 1) {
            if (EmuEngine.saveState(this, stateFile)) {
                return true;
            }
        }
        
        // Returns false only after every attempt has failed.
        return false;
    }
    
    // オートステート保存
    protected void saveAutoState() {
        // Skips the write when no ROM is open or no frame ran since the last auto save.
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // doFrame sets mSaveAutoState, so a session that was opened but never ran a frame keeps
        // its old auto state.
        if (mSaveAutoState == false) {
            return;
        }
        
        // Auto state and thumbnail use their own file names, apart from the numbered slots.
        int type = EmuEngine.getCurROMType();
        FileEx romFile = EmuEngine.getCurRomFile();
        FileEx ssFile = FileNameMan.getAutoSaveStateFile(this, romFile, type);
        FileEx bmpFile = FileNameMan.getAutoSaveBitmapFile(this, romFile, type);
        
        // The state and thumbnail results are ignored; the flag is cleared either way.
        saveState(ssFile);
        saveScreenShotFile(bmpFile, true);
        
        // Cleared so a second stop without new frames does not write again.
        mSaveAutoState = false;
    }
    
    // オートステートロード
    protected void loadAutoState() {
        // Runs in the init task; with no current ROM file it does nothing.
        if (EmuEngine.getCurRomFile() == null) {
            return;
        }
        
        // Uses the current auto-state file, or the previous-format auto file when the current one
        // does not exist.
        FileEx ssFile = FileNameMan.getAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
        // A missing auto file makes this one fall back to the other name.
        if( !ssFile.exists() ) {
            ssFile = FileNameMan.getPrevAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
        }
        
        // A failed load is not reported; the game then starts from its power-on state.
        loadState(ssFile);
    }
    
    /**
     * Writes the undo state and its thumbnail; the results are ignored.
     */
    protected void saveUndoState() {
        FileEx ssFile = FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile());
        FileEx bmpFile = FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile());
        
        // Used before a slot load and before a reset.
        saveState(ssFile);
        saveScreenShotFile(bmpFile, true);
    }
    
    /**
     * Deletes the undo state and thumbnail; called while the ROM opens, so loading undo fails
     * until a new undo state is saved in this session.
     */
    protected void deleteUndoState() {
        // Any exception, including a missing ROM file, is swallowed.
        try {
            FileEx ssFile = FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile());
            FileEx bmpFile = FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile());

            // Deletes the state file and the thumbnail.
            ssFile.delete();
            bmpFile.delete();
        } catch(Exception e) {
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // スレッドイベント
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onEmuThreadStart() {
        // Runs on the emulation thread, so it lowers only that thread's priority.
        Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
    }
    
    /**
     * Nothing is done when the thread exits.
     */
    @Override
    public void onEmuThreadExit() {
    }

    // {@link EmuThread} から毎フレームごとに呼ばれる
    // 戻り値 : 次のフレームへ進むかどうか
    @Override
    public boolean emulateFrame() {
        // 一時停止要求処理
        syncThreadState();
        
        // While paused the thread sleeps 10 ms scaled by 1,000,000 (10,000,000 units) instead of
        // emulating, then returns true so the loop keeps polling for a resume.
        if (mPaused) {
            // 一定時間だけスレッド停止
            mFrameStabilizer.sleep(THREAD_PAUSE_INTERVAL * 1000000L);
            // Returning true keeps the thread alive during a pause.
            return true;
        }
        
        // Frame start and end are reported around doFrame so the stabilizer can time and pace each
        // frame.
        mFrameStabilizer.notifyStartFrame();
        
        // Inputs from touch controls and from the physical keypad are merged with OR, so a button
        // pressed on either counts.
        int keyState = mView.getKeyState() | mKeyPad.getKeyState();
        // doFrame returns the engine's update flags or a negative error code.
        int ret = doFrame(keyState);
        
        // The stabilizer gets the raw result, negative errors included.
        mFrameStabilizer.notifyEndFrame(ret);
        
        // Any negative result ends the loop; for example an update error returns a negative value,
        // this returns false, and the handler has already been told to show the error.
        return ret >= 0;
    }
    
    // 1フレーム分のエミュレーション
    // 戻り値 : 更新フラグ(1:画面, 2:音声)、-100 ライセンスエラー、-1 エミュレーションエラー
    protected int doFrame(int keyState) {
        // フレームレート、オーディオ処理に応じて次処理パラメータを設定
        ByteBuffer texBuf = null;
        // Null buffers tell the engine to skip that output: no texture when this frame is not
        // drawn, no audio when audio is off or not written this frame.
        byte[] audioBuffer = null;
        ByteBuffer pcmBuffer = null;
        int pcmBufferLen = 0;
        
        // テクスチャへの描画をスキップするかどうかの判断
        if (mFrameStabilizer.shouldDrawFrame()) {
            // The texture buffer is passed only when the stabilizer wants this frame drawn, so
            // skipped frames still emulate but do not render.
            texBuf = mView.getTexBuf();
        }
        
        // オーディオインターフェースから取得できる場合は取得する
        if (mAudio.isAvailable() && mFrameStabilizer.shouldWriteAudio()) {
            // Both the array and the native buffer are taken; which engine entry point runs
            // depends on whether the array is present.
            audioBuffer = mAudio.getBuffer();
            pcmBuffer = mAudio.getNativeBuffer();
            pcmBufferLen = mAudio.getBufferLen();
        }
        
        // エミュレーションエンジンにフレームデータをリクエスト
        long time = System.nanoTime();
        // The time of the engine call alone, in nanoseconds, goes to the stabilizer.
        int ret;
        // With an audio array, doFrame fills it; otherwise doFrame2 gets the native buffer, which
        // is null when audio was skipped.
        if (audioBuffer != null) {
            ret = EmuEngine.doFrame(keyState, texBuf, audioBuffer, pcmBufferLen);
        }
        else {
            // pcmBufferLen stays 0 when audio was skipped.
            ret = EmuEngine.doFrame2(keyState, texBuf, pcmBuffer, pcmBufferLen);
        }
        // Only the engine call is timed, so texture and audio setup is left out.
        mFrameStabilizer.setEmulationTime(System.nanoTime() - time);
        
        // Errors are forwarded to the main thread through mHandler, since this runs on the
        // emulation thread.
        if ( ret < 0 ) {
            // Both known error codes return at once, so the frame is not counted as played.
            if (ret == EmuEngine.EMU_FRAME_LICENSE_ERROR) {
                mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
                return ret;
            } else if (ret == EmuEngine.EMU_FRAME_UPDATE_ERROR) {
                mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
                return ret;
            }
        }
        
        // 画像、サウンドの更新
        if (mFrameStabilizer.shouldWriteAudio() && (ret & EmuEngine.EMU_FRAME_UPDATE_SOUND) == EmuEngine.EMU_FRAME_UPDATE_SOUND) {
            // Audio is written only when the stabilizer allowed it this frame and the engine set
            // the sound bit.
            mAudio.write();
        }
        // The engine sets the graphic bit when the frame changed the picture; only then is a draw
        // requested.
        if ((ret & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) == EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) {
            mView.requestDrawFrame();
        }
        
        // Marks that a frame ran, so stopEmulation will flush save RAM and write the auto state.
        mSaveAutoState = true;
        mRamDirty = true;
        
        // Returns the engine's flags unchanged.
        return ret;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // フルスクリーン・ナビゲーションバー系
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void setFullscreen(boolean on) {

        // on=true applies the fullscreen preference; on=false always leaves fullscreen and hides
        // the info views.
        if (on) 
        {
            // The clock and battery views are shown only in fullscreen with that preference on,
            // since the status bar is hidden then.
            if (mFullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mInfoViews.setVisibility( mShowClockBattery ? View.VISIBLE : View.INVISIBLE );
            } else {
                // Without the fullscreen preference the window keeps its status bar, so the info
                // views are hidden.
                mInfoViews.setVisibility( View.INVISIBLE );
            }

        }
        else 
        {
            // Leaving always clears the flag, whatever the preference says.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mInfoViews.setVisibility( View.INVISIBLE );
        }
    }
    
    /**
     * hide=true picks a system UI mode from the preferences; hide=false restores the bar only when
     * the hide-navbar preference is off.
     */
    protected void hideNavBar(boolean hide) {
        // Copied once so both branches see the same value.
        final boolean hideNavBar = mHideNavBar;
        
        // Hiding chooses among three modes from the two preferences.
        if (hide) {
            int visibility;
            // Immersive sticky mode is used only when the nav-bar and fullscreen preferences are
            // both on; the translucent navigation flag goes with it.
            if (hideNavBar && mFullscreen) {
                // ナビゲーションバー非表示、フルスクリーン有効の場合
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // Sticky immersive lets a swipe show the bar for a moment; the listener in
                // createControls hides it again while the game runs.
                visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            // その他(ナビゲーションバー非表示設定無効)
            else {
            	
                // Any other mix clears translucency: fullscreen alone dims the bar with low
                // profile, and with neither preference the bar stays fully visible.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                // Fullscreen without nav-bar hiding uses low profile.
                if (mFullscreen) {
                    visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                else {
                    visibility = View.SYSTEM_UI_FLAG_VISIBLE;
                }
            }
            // Applied to the frame so the visibility listener there sees later changes.
            mFrame.setSystemUiVisibility(visibility);
        }
        else {
            // ナビゲーションバー非表示設定無効の場合
            if (hideNavBar == false) {
                // With the hide preference on, a pause or stop leaves the immersive mode in place.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // その他イベント内容
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setTurbo(int keyState) {
        // Keypad and view get the same mask, so physical and on-screen buttons repeat alike.
        mKeyPad.setTurbo(keyState);
        mView.setTurbo(keyState);
    }
    
    /**
     * Shows a toast for speeds listed in SPEED_TABLE, then applies any speed to the stabilizer and
     * view.
     */
    public void setSpeed(float speed) {
        // 選択されたスピードがテーブルのどれかに合致すれば
        // 合致している番目のトーストを表示
        for (int i = 0; i < SPEED_TABLE.length; i += 1) {
            // The toast uses the label at the same index in title_array_speed, for example 2.0 at
            // index 3 shows the fourth label.
            if (speed == SPEED_TABLE[i]) {
                // The label array is read only when a match is found.
                String[] itemList = getResources().getStringArray(R.array.title_array_speed);
                
                // 連続呼び出し対応
                if (mGameToast != null) {
                    // Cancels an earlier toast so quick repeated toggles show only the latest
                    // speed.
                    mGameToast.cancel();
                    mGameToast = null;
                }
                
                // The toast shows for 2000, the same as the state save toasts.
                mGameToast = GameToast.makeText(this, getString(R.string.menu_game_speed)+": "+itemList[i], 2000);
                mGameToast.show();
                
                break;
            }
        }
        
        // Speeds not in the table are still applied, only without a toast.
        mFrameStabilizer.setSpeed(speed);
        mView.setSpeed(speed);
    }
    
    
    /**
     * Turns the virtual pad on or off and forces a layout pass, since the pad's space in the
     * layout changes.
     */
    public void setVPadEnabled(boolean enabled) {
        // The view is updated before the forced layout pass.
        mView.setVPadEnabled(enabled);
        // forced=true runs the layout even when the frame size did not change.
        updateLayout(true);
    }
    
    /**
     * Does nothing with no ROM open or when no frame ran since the last flush.
     */
    public void flushSaveRAM() {
        if (EmuEngine.isOpened() == false) {
            return;
        }
        
        // mRamDirty is set by every doFrame and cleared only here.
        if (mRamDirty == false) {
            return;
        }

        // The engine flushes save RAM first, then FileNameMan.copySaveFileFromTempSaveDir runs for
        // the current ROM and type.
        EmuEngine.flushSaveRAM();
        // The copy follows the engine flush.
        FileNameMan.copySaveFileFromTempSaveDir(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
        // Cleared only after both steps have run.
        mRamDirty = false;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定系の内容
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void resetCheat() {
        // 既存のチートを無効化
        mCheat.uninit(true);
        // チートデータを復帰
        mCheat.init(this, mEnableCheat);
    }
    
    
    // 設定ファイル読み込み(オンメモリ, プラットフォームに依存しない設定項目)
    protected void loadPreferences() {
        // Each value falls back to its DEF_ constant when unset; called from initEmulation and
        // again at each startEmulation, so settings changed while stopped take effect on the next
        // start.
        mFullscreen = PreferencesMan.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
        mEnableCheat = PreferencesMan.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
        mFFSpeed = PreferencesMan.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
        mAutoHideVPad = PreferencesMan.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
        mHideNavBar = PreferencesMan.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
        mShowClockBattery = PreferencesMan.getBoolean( this, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY );

        // GBC values load only when the engine supports GBC ROMs.
        loadGBCPreferences();
    }

    /**
     * Static, so defaults can be written before any game activity exists; each helper class
     * registers its own defaults.
     */
    public static void setDefaultPreferences(Context context) {
        // PreferencesMan初期化
        PreferencesMan.setDefaultPreferences(context);
        
        // メイン
        PreferencesMan.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
        // The main keys are written with setDefBoolean and setDefFloat, the same defaults
        // loadPreferences falls back to.
        PreferencesMan.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
        PreferencesMan.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
        PreferencesMan.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
        PreferencesMan.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
        PreferencesMan.setDefBoolean(context, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);
        
        // レイアウト
        EmuLayout.setDefaultPreferences(context);
        // 描画設定
        EmuView.setDefaultPreferences(context);
        // コントローラ設定
        EmuVirtualPad.setDefaultPreferences(context);
        // オーディオ
        EmuAudio.setDefaultPreferences(context);
        // 実行速度
        FrameStabilizer.setDefaultPreferences(context);
        // GBC defaults are written last, and only if the engine supports GBC ROMs.
        setDefaultGBCPreferences(context);
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 追加キーイベント
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void onKeyQuickSave() {
        // Quick save and quick load both use slot id 0 and the slot 1 title.
        String slotName = getString(R.string.title_state_slot1);
        onSaveState(slotName, 0);
    }

    /**
     * A quick load also writes the undo state first, through onLoadState.
     */
    protected void onKeyQuickLoad() {
        String slotName = getString(R.string.title_state_slot1);
        onLoadState(slotName, 0);
    }

    /**
     * Toggles between normal speed and mFFSpeed: at 1.0 it switches to mFFSpeed, at any other
     * speed back to 1.0.
     */
    protected void onKeyFastForward() {
        float speed;
        // For example with mFFSpeed 4.0, the first press goes from 1.0 to 4.0 and the next returns
        // to 1.0.
        if (mFrameStabilizer.getSpeed() == 1.0f) {
            speed = mFFSpeed;
        }
        else {
            speed = 1.0f;
        }
        
        setSpeed(speed);
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // メニュー系
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void showPopupMenu() {
        // The return value of getMenuButton is not used.
        mView.getMenuButton();
        // PopupMenu is used here only to get an empty Menu; it is never shown and has no anchor.
        PopupMenu popup = new PopupMenu(this, null);
        // Filled by the same code as the options menu, so both show the same items.
        onPrepareOptionsMenu(popup.getMenu());
        // MenuDialog shows the menu; clicks go to onOptionsItemSelected, so both menus share one
        // handler.
        MenuDialog dialog = new MenuDialog(this, popup.getMenu());
        dialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        // Opening the dialog takes focus, which pauses emulation through onWindowFocusChanged.
        dialog.show();
    }
    
    /**
     * Turns the engine's frame count into time, counting 60 frames as one second.
     */
    protected String getPlayTime() {
        // Total frames come from the engine, so the count follows the ROM's session.
        long frames = EmuEngine.getTotalFrames();
        
        // For example 4500 frames give hour 0, min 1 and sec 15; 216000 frames give hour 1, min 0
        // and sec 0.
        long hour = frames / 60 / 60 / 60;
        long min  = frames / 60 / 60 % 60;
        long sec  = frames / 60 % 60;
        
        String str ;
        // Hours appear only when nonzero: 4500 frames show "1:15" and 216000 show "1:00:00".
        if (hour > 0) {
            str = String.format("%1$d:%2$02d:%3$02d", hour, min, sec);
        }
        else {
            str = String.format("%1$d:%2$02d", min, sec);
        }
        
        // Minutes are not zero-padded in either form.
        return str;
    }

    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ゲームボーイ系色設定のメソッド
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void setDefaultGBCPreferences(Context context) {
        // ゲームボーイカラー対応時のみ
        if ( ( EmuEngine.getSupportedRomType() & EmuEngine.ROM_TYPE_GBC) == 0) {
            // Engines without GBC support write no GBC defaults.
            return;
        }
        
        // The palette default is written before the SGB default.
        PreferencesMan.setDefInt(context, PREF_GB_PALETTE, DEF_GB_PALETTE);
        // The SGB default depends on the stored border setting, read with true when unset.
        boolean sgbBorder = PreferencesMan.getBoolean(context, PREF_SGB_BORDER, true);
        // Border off gives SGB_ENABLED; border on or unset gives SGB_ENABLED_WITH_BORDER.
        if( !sgbBorder ) {
            PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED);
        }
        else {
            PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED_WITH_BORDER);
        }
    }
    
    /**
     * Same support test as setDefaultGBCPreferences; otherwise the fields keep their defaults.
     */
    protected void loadGBCPreferences() {
        // Engines without GBC support skip the reads.
        if ( ( EmuEngine.getSupportedRomType() & EmuEngine.ROM_TYPE_GBC) == 0) {
            return;
        }
        
        // The palette index is stored as is; setGBCColorSettings passes it to GBCustomPalette.
        mGBPalette = PreferencesMan.getInt(this, PREF_GB_PALETTE, DEF_GB_PALETTE);
        mSGB = PreferencesMan.getInt(this, PREF_SGB, DEF_SGB);
    }
    
    /**
     * Applies the loaded SGB mode and palette to the engine, only when the current ROM is a GBC
     * ROM.
     */
    protected void setGBCColorSettings() {
        // スーパーゲームボーイ設定など、ゲームボーイカラー以外設定不可
        if (EmuEngine.getCurROMType() != EmuEngine.ROM_TYPE_GBC) {
            // Any other ROM type leaves the engine's graphics settings alone.
            return;
        }
        
        // The two flags map as: DISABLED gives false/false, ENABLED gives true/false, WITH_BORDER
        // gives true/true.
        switch (mSGB) {
        case SGB_DISABLED:
            EmuEngine.setGBCGraphicSettings(false, false);
            break;
            
        case SGB_ENABLED:
            EmuEngine.setGBCGraphicSettings(true, false);
            break;
            
        // Any stored value outside the three modes is treated as SGB with border.
        case SGB_ENABLED_WITH_BORDER:
        default:
            EmuEngine.setGBCGraphicSettings(true, true);
            break;
        }
        
        // The palette is set after the SGB flags.
        GBCustomPalette.setColor(mGBPalette);
    }

    /****************************************************************************
     * Ads
     ****************************************************************************/
    protected void initAds() {
        
        // Unit ids are looked up by resource name; Resources.getIdentifier returns 0 when no such
        // string exists, and AdUtils gets that 0.
        int interstitialAdId = getResources().getIdentifier("app_ads_unitid_interstitial","string",getPackageName());
        
        int bannerAdId = getResources().getIdentifier("app_ads_unitid_banner","string",getPackageName());

        // Built in onCreate before createControls, since the first layout pass uses it.
        mAdUtils = new AdUtils(this, interstitialAdId, bannerAdId);
    }
    
    /**
     * Null check and reset let a second call after onDestroy do nothing.
     */
    protected void destroyAds() {
        if (mAdUtils != null) {
            // mExitByUser is true only when an exit dialog button ended the game.
            mAdUtils.onDestroy(mExitByUser);
            mAdUtils = null;
        }
    }


    /**
     * An ad is queued for the next resume after returning from preferences, a state save or the
     * cheat list; a state load or any other code turns it off.
     */
    protected void setShowAdOnResume(int reqCode) {
        // Every request code is handled, so the flag is always set after a result.
        switch( reqCode ) {
        case REQ_CODE_PREFERENCES:
        case REQ_CODE_STATE_SAVE:
        case REQ_CODE_CHEATLIST:
            // REQ_CODE_STATE_LOAD falls to the default and sets false.
            mAdUtils.setShowAdOnResume(true);
            break;
            
        default:
            mAdUtils.setShowAdOnResume(false);
            break;
        }
    }
}

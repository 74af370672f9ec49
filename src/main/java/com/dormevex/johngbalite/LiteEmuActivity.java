/*
 * Runs the emulator activity with ads, usage limits and a purchase prompt layered over the
 * GbaActivity lifecycle, all through one LiteVersionHelper created in createControls and cleared
 * in destroyControls. onCreate uses that helper right after super.onCreate, so createControls must
 * have run by then. It then asks for a consent update, showing a wait dialog until a listener
 * callback closes it and loads the interstitial and native ads. Menu items and keys for cheats,
 * state loading and fast forward are blocked with a notice dialog whenever the helper's getShowAd
 * returns false. After the settings, state save or cheat list screens return, onResume shows an
 * interstitial behind a wait dialog. The exit dialog embeds a native ad when the screen is in
 * portrait.
 */
package com.dormevex.johngbalite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.ads.AdUtils;
import com.dormevex.ads.ConsentInfo;
import com.dormevex.ads.LiteVersionHelper;
import com.dormevex.ads.NativeAdDialogMenu;
import com.dormevex.ads.NativeAdUnit;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.EnvironmentMan;

public class LiteEmuActivity extends GbaActivity
{
  
  //======================================================================
  //Variables
  //======================================================================
  private LiteVersionHelper mVersionHelper = null;
  private String mRomNameExt = "";
  /**
   * Set true by every onResume and by onActivityResult for the settings, state save and cheat list
   * request codes. When it is true at resume time, an interstitial is attempted.
   */
  private boolean mRequestShowInterstitialAd = false;
  private ProgressDialog mWaitDialog = null;    //待ち受けダイアログ
  /**
   * Read by the delayed second step of showInterstitialAdForResume, so no interstitial is shown
   * once the activity has paused.
   */
  private boolean mActive = false;  //このアクティビティがアクティブかどうか
  /**
   * Kept as a field so the exit dialog's dismiss listener destroys the same content it embedded
   * and then drops the reference.
   */
  private NativeAdUnit.AdContent mAdContent = null;  //表示中のNativeAdContent
  
  
  //======================================================================
  //onHandleMessage
  //======================================================================
  @Override
  protected void onHandleMessage(Message msg)
  {
    // The base handler sees every message first; the cases below only add behaviour.
    super.onHandleMessage(msg);
    switch(msg.what) {
      case HANDLER_LICENSE_ERROR:
      mVersionHelper.showLicenseErrorDlg();
      break;
      case LiteVersionHelper.HANDLER_ID_CLOSE:
      finish();
      break;
    }
  }
  
  
  //======================================================================
  //createControls
  //======================================================================
  @Override
  protected void createControls(int system)
  {
    super.createControls(system);
    
    //バージョンヘルパー
    mVersionHelper = new LiteVersionHelper(this, mHandler, "market://details?id=com.dormevex.johngba");
    
    //待ち受けダイアログ
    mWaitDialog = new ProgressDialog(this);
    mWaitDialog.setMessage(getString(R.string.msg_main_lite_loading_ads));
    // Not cancelable, so Back cannot close it while consent or an interstitial is pending. Only
    // showWaitDialog(false) dismisses it.
    mWaitDialog.setCancelable(false);
  }
  
  
  //======================================================================
  //destroyControls
  //======================================================================
  @Override
  protected void destroyControls()
  {
    super.destroyControls();
    
    //バージョンヘルパー
    mVersionHelper = null;
    
    //待ち受けダイアログ
    mWaitDialog = null;
  }
  
  
  //======================================================================
  //ネットワークが接続されているかチェック
  //======================================================================
  protected boolean isNetworkConnected()
  {
    boolean flag = false;
    
    // A null result from getActiveNetworkInfo, which occurs when there is no active network,
    // throws inside this block and is reported as not connected. So is any other failure.
    try
    {
      ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      flag = ni.isConnected();
    }
    catch (Exception e)
    {
      flag = false;
    }
    
    return flag;
  }
  
  
  //======================================================================
  //onCreate
  //======================================================================
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //バージョンヘルパー
    mVersionHelper.onCreate();
    mRomNameExt = EmuEngine.getCurROMNameExt();
    
    //使用制限をかけるかどうかチェック
    if(mVersionHelper.isRestrictionEnabled(this) == true) {
      mLayout.setRestrictionEnabled(true);
      Toast.makeText(this, getString(R.string.msg_main_lite_restriction), Toast.LENGTH_LONG).show();
    }
    
    //同意情報更新要求
    requestConsentInfoUpdate();
  }
  
  
  //======================================================================
  //onConfigurationChanged
  //======================================================================
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    
    // This callback only runs when the activity handles configuration changes itself, so the
    // banner is reset here rather than through recreation.
    mVersionHelper.resetBannerAd();
  }
  
  
  //======================================================================
  //onDestroy
  //======================================================================
  @Override
  public void onDestroy()
  {
    // The helper is null before createControls and after destroyControls, so it is checked before
    // use.
    if(mVersionHelper != null) {
      // The interstitial is shown on destroy only when the base class marks the exit as
      // user-initiated.
      if(mExitByUser) {
        mVersionHelper.showInterstitialAd();
      }
      mVersionHelper.onDestroy();
    }
    
    super.onDestroy();
  }
  
  
  //======================================================================
  //onWindowFocusChanged
  //======================================================================
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    
    if(hasFocus) {
      // Banner and native ads are requested again each time the window regains focus.
      mVersionHelper.loadBannerAd();
      mVersionHelper.loadNativeAd();
    }
  }
  
  
  //======================================================================
  //onPause
  //======================================================================
  @Override
  public void onPause()
  {
    super.onPause();
    
    mVersionHelper.onPause();
    
    // Cleared after the helper pauses. Any pending delayed interstitial step will then skip
    // showing the ad.
    mActive = false;
  }
  
  
  //======================================================================
  //onResume
  //======================================================================
  @Override
  public void onResume()
  {
    super.onResume();
    
    mVersionHelper.onResume();
    
    mActive = true;
    
    //インタースティシャル広告の表示をリクエストされているか
    if(mRequestShowInterstitialAd) {
      // Passing true runs the first phase, which either starts loading the ad or schedules its
      // display.
      showInterstitialAdForResume(true);
    }
    // Arms the interstitial for the next resume. onActivityResult runs before onResume and may
    // clear this, so returning from screens other than the settings, state save or cheat list
    // shows no ad. The first resume after creation never shows one, because the flag starts
    // false.
    mRequestShowInterstitialAd = true;
  }
  
  
  //======================================================================
  //onPrepareOptionsMenu
  //======================================================================
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result;
    result = super.onPrepareOptionsMenu(menu);
    
    // The exit item is removed and added back after the purchase item, so exit stays last. The
    // purchase item uses a string resource id as its item id, and onOptionsItemSelected matches
    // that id.
    if(EnvironmentMan.isHoneycombOrLater()) {
      menu.removeItem(R.id.menu_game_exit);
      menu.add(Menu.NONE, R.string.menu_purchase, Menu.NONE, R.string.menu_purchase);
      menu.add(Menu.NONE, R.id.menu_game_exit, Menu.NONE, R.string.menu_main_exit);
    }
    
    return result;
  }
  
  
  //======================================================================
  //onOptionsItemSelected
  //======================================================================
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
    case R.id.menu_game_cheat:
    case R.id.menu_game_load_state:
    case R.id.menu_game_fastforward:
      // Without ads enabled, these three actions show the notice dialog and consume the event. The
      // base class never sees it.
      if(mVersionHelper.getShowAd() == false) {
        mVersionHelper.showNoticeDlg();
        return true;
      }
      break;
    case R.string.menu_purchase:
      // After opening the market, control still falls through to the base handler with this id.
      mVersionHelper.showMarket();
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  
  //======================================================================
  //onActivityResult
  //======================================================================
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Runs before onResume, so the flag set here decides whether that resume tries an
    // interstitial.
    switch(requestCode) {
    case REQ_CODE_PREFERENCES:
    case REQ_CODE_STATE_SAVE:
    case REQ_CODE_CHEATLIST:
      mRequestShowInterstitialAd = true;
      break;
    default:
      mRequestShowInterstitialAd = false;
      break;
    }
  }
  
  
  //======================================================================
  //onKeyQuickLoad
  //======================================================================
  @Override
  protected void onKeyQuickLoad()
  {
    //広告を表示するか
    if(mVersionHelper.getShowAd() == false) {
      // Applies the same gating as the quick-load menu item, for the hardware key path.
      mVersionHelper.showNoticeDlg();
    }
    else {
      super.onKeyQuickLoad();
    }
  }
  
  
  //======================================================================
  //onKeyFastForward
  //======================================================================
  @Override
  protected void onKeyFastForward()
  {
    //広告を表示するか
    if(mVersionHelper.getShowAd() == false) {
      // Applies the same gating as the fast-forward menu item, for the hardware key path.
      mVersionHelper.showNoticeDlg();
    }
    else {
      super.onKeyFastForward();
    }
  }
  
  
  //======================================================================
  //showPopupMenu
  //======================================================================
  @Override
  protected void showPopupMenu()
  {
    // Emulation pauses before either kind of menu appears.
    pauseEmulation();
    
    if(AdUtils.isAdSupportedPlatform(this)) {
      // The PopupMenu is never shown; it only serves as a Menu filled by onPrepareOptionsMenu. The
      // native-ad dialog therefore lists the same items, including purchase and exit.
      PopupMenu popup = new PopupMenu(this, null);
      onPrepareOptionsMenu(popup.getMenu());
      
      NativeAdDialogMenu dialog = mVersionHelper.createNativeAdDialogMenu(this, popup.getMenu());
      dialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Clicks go through onOptionsItemSelected, so the ad-based gating and the purchase
            // handling apply here too.
            return onOptionsItemSelected(item);
          }
        } );
      dialog.show();
    }
    else {
      super.showPopupMenu();
    }
  }
  
  
  //======================================================================
  //createExitDlgBuilder
  //======================================================================
  @Override
  protected AlertDialog.Builder createExitDlgBuilder() {
    AlertDialog.Builder builder = super.createExitDlgBuilder();
    // On unsupported platforms or in landscape, the base dialog is returned unchanged.
    if(AdUtils.isAdSupportedPlatform(this) == true && mLayout.isLandscape() == false) {
      //縦画面ネイティブ広告
      mAdContent = mVersionHelper.getNativeAdContent();
      // If no native content is ready, the dialog is built without an ad view.
      if(mAdContent != null) {
        builder.setView(mAdContent.getView());
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              mAdContent.destroy();
              mAdContent = null;
            }
          } );
      }
    }
    return builder;
  }
  
  
  //======================================================================
  //showInterstitialAdForResume
  //======================================================================
  protected void showInterstitialAdForResume(boolean first)
  {
    // First phase: if the ad is not loaded yet, loading starts and this resume shows nothing.
    // Otherwise the wait dialog appears and the second phase runs 1500 ms later on mHandler.
    if(first) {
      //広告未ロードならロードのみ行う
      if(mVersionHelper.isInterstitialAdLoaded() == false)
      {
        mVersionHelper.loadInterstitialAd();
        return;
      }
      showWaitDialog(true);
      mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            showInterstitialAdForResume(false);
          }
        }, 1500L);
    } else {
      // Second phase: the ad is shown only if the activity is still resumed and the helper still
      // exists. The wait dialog is dismissed either way.
      if(mActive && mVersionHelper != null) {
        mVersionHelper.showInterstitialAd();
      }
      showWaitDialog(false);
    }
  }
  
  
  //======================================================================
  //showWaitDialog
  //======================================================================
  private void showWaitDialog(boolean show) {
    if(mWaitDialog == null) return;
    
    if(show == true) {
      mWaitDialog.show();
    } else {
      // Dismissing only when showing makes repeated close calls harmless.
      if(mWaitDialog.isShowing() == true) {
        mWaitDialog.dismiss();
      }
    }
  }
  
  
  //======================================================================
  //requestConsentInfoUpdate
  //======================================================================
  private void requestConsentInfoUpdate() {
    //広告非対応プラットフォームの場合は何もしない
    if(AdUtils.isAdSupportedPlatform(this) == false) {
      return;
    }
    
    //同意情報更新要求
    if(mVersionHelper.requestConsentInfoUpdate(new ConsentInfo.ConsentInfoListener() {
          @Override
          public void onConsentInfoUpdated() {
            //ダイアログクローズ
            showWaitDialog(false);
            
            //広告ロード
            if(mVersionHelper != null) {
              // Both the success and the failure callbacks load the interstitial and native ads,
              // so ads still load when the consent update fails.
              mVersionHelper.loadInterstitialAd();
              mVersionHelper.loadNativeAd();
            }
          }
          @Override
          public void onConsentInfoUseAdFree() {
            //広告を使わない設定
            if(mVersionHelper != null) {
              // If the user chooses not to have ads, the market opens without a dialog, the wait
              // dialog closes and the activity finishes.
              mVersionHelper.showMarketWithoutDialog();
            }
            
            //ダイアログクローズ
            showWaitDialog(false);
            
            //アクティビティ終了
            finish();
          }
          @Override
          public void onConsentInfoFailed() {
            //ダイアログクローズ
            showWaitDialog(false);
            
            //広告ロード
            if(mVersionHelper != null) {
              mVersionHelper.loadInterstitialAd();
              mVersionHelper.loadNativeAd();
            }
          }
        }) == true)
    {
      //ダイアログ表示
      showWaitDialog(true);
    } else {
      //広告ロード
      mVersionHelper.loadInterstitialAd();
      mVersionHelper.loadNativeAd();
    }
  }
}

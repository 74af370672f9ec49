/*
 * Coordinates the lite edition's ads and purchase prompts for one Activity. The constructor
 * initializes the Mobile Ads SDK, and onCreate builds the consent info, the portrait and landscape
 * banner units, the interstitial unit and the native unit, then lets resetBannerAd pick the banner
 * for the current orientation. Each load method checks consent first and passes the
 * personalization choice on. The helper serves as the Callback for all three unit types, and its
 * dialogs link to the store through the URI given at construction.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dormevex.johngbalite.R;
import com.dormevex.utils.EnvironmentMan;

/**
 * Lite版機能ヘルパー
 *
 */
public class LiteVersionHelper implements
	InterstitialAdUnit.Callback,
	BannerAdUnit.Callback,
	NativeAdUnit.Callback
{
	public static final int HANDLER_ID_SHOWMSG = 10000;
	/**
	 * Message codes for the Handler given at construction; HANDLER_ID_CLOSE is sent whenever the
	 * license error dialog is dismissed.
	 */
	public static final int HANDLER_ID_CLOSE = 10002;
	private static final boolean STRICT_AD_CHECK = false;

	// 広告関連
	private boolean mShowBAd = true;
	private boolean mShowIAd = true;
	private boolean mAdActive = false;
	private BannerAdUnit mCurrentBannerAdUnit = null;
	private BannerAdUnit mBannerAdUnitP = null;
	private BannerAdUnit mBannerAdUnitL = null;
	private InterstitialAdUnit mInterstitialAdUnit = null;
	private NativeAdUnit mNativeAdUnit= null;

	// 以下内部変数
	private boolean mShowMsg = false;	// ダイアログ表示フラグ
	private Activity mParentActivity = null;
	private Handler mHandler = null;
	private String mUri = null;
	private int mBAdPriorityP = 0;
	private int mBAdPriorityL = 0;

	private ConsentInfo mConsentInfo = null;

	// 画面がランドスケープモードか
	private boolean isLandscape()
	{
		int ori = mParentActivity.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true where AdUtils reports ads as unsupported; otherwise it returns true if either
	 * the banner or the interstitial flag is set.
	 */
	public boolean getShowAd()
	{
		if (!AdUtils.isAdSupportedPlatform(mParentActivity))
		{
			return true;
		}
		if (mShowBAd || mShowIAd)
		{
			return true;
		}
		return false;
	}

	public boolean getShowInterstitialAd()
	{
		// Needs onCreate to have run; it is true from a successful showInterstitialAd until that
		// ad is closed.
		return mInterstitialAdUnit.getShow();
	}

	public boolean isAdActive()
	{
		return mAdActive;
	}

	// バナー広告を読み込む
	public void loadBannerAd()
	{
		// Before onCreate there is no current unit, so nothing loads; without ad consent no
		// request is made either.
		if (mCurrentBannerAdUnit == null)
		{
			return;
		}
		if (!mConsentInfo.isAdConsented())
		{
			return;
		}

		boolean personalized = mConsentInfo.isPersonalizedAd();

		mCurrentBannerAdUnit.loadAd(personalized);
	}
	public void resetBannerAd()
	{
		// Both frames are hidden first so that only the frame for the current orientation ends up
		// visible; for example, turning to landscape hides the portrait frame and shows the
		// landscape one.
		mBannerAdUnitP.setVisibility(View.GONE);
		mBannerAdUnitL.setVisibility(View.GONE);
		BannerAdUnit newCurrentUnit;
		if (isLandscape())
		{
			newCurrentUnit = mBannerAdUnitL;
		}
		else
		{
			newCurrentUnit = mBannerAdUnitP;
		}
		mCurrentBannerAdUnit = newCurrentUnit;
		mCurrentBannerAdUnit.setVisibility(View.VISIBLE);
		// A unit whose ad has already loaded keeps it and is not requested again.
		if (!mCurrentBannerAdUnit.getShow())
		{
			loadBannerAd();
		}
	}

	// 全画面広告を読み込む
	public void loadInterstitialAd()
	{
		// Unsupported platforms hold an interstitial unit built without context or unit ID, so
		// this check keeps it from being asked to load.
		if (!AdUtils.isAdSupportedPlatform(mParentActivity))
		{
			return;
		}
		if (mInterstitialAdUnit == null)
		{
			return;
		}
		if (!mConsentInfo.isAdConsented())
		{
			return;
		}
		mInterstitialAdUnit.loadAd(mConsentInfo.isPersonalizedAd());
	}

	// 全画面広告が読み込まれているか
	public boolean isInterstitialAdLoaded()
	{
		if (mInterstitialAdUnit == null)
		{
			return false;
		}
		return mInterstitialAdUnit.isLoaded();
	}

	// 全画面広告を表示する
	public boolean showInterstitialAd()
	{
		if (!AdUtils.isAdSupportedPlatform(mParentActivity))
		{
			return false;
		}
		if (mInterstitialAdUnit == null)
		{
			return false;
		}
		return mInterstitialAdUnit.showAd();
	}

	// バナー広告のコールバック(1)
	@Override
	public void onAdLoaded(BannerAdUnit unit) {
		// Any banner load marks ads as active; a failed load changes nothing here.
		mAdActive = true;
		mShowBAd = true;
	}

	// 初期化
	public LiteVersionHelper(Activity parent, Handler handler, String uri) {
		// Only stores references; the ad units are built in onCreate, which must run before any
		// method that uses them.
		mParentActivity = parent;
		mHandler = handler;
		mUri = uri;

		// Mobile Ads SDKの初期化を実施
		MobileAds.initialize(mParentActivity.getApplicationContext(), "YOUR_ADMOB_APP_ID");
	}

	// インスタンス生成
	public void onCreate() {
		mConsentInfo = new ConsentInfo(mParentActivity);
		// On unsupported platforms the banner units have no views, so pause, resume, destroy and
		// visibility changes on them do nothing.
		if (!AdUtils.isAdSupportedPlatform(mParentActivity))
		{
			mBannerAdUnitP = new BannerAdUnit();
			mBannerAdUnitL = new BannerAdUnit();
			mInterstitialAdUnit = new InterstitialAdUnit();
		}
		else
		{
			mBannerAdUnitP = new BannerAdUnit(
					(AdView) mParentActivity.findViewById(R.id.adViewPortrait),
					(AdFrameLayout) mParentActivity.findViewById(R.id.adFramePortrait),
					this);
			mBannerAdUnitL = new BannerAdUnit(
					(AdView) mParentActivity.findViewById(R.id.adViewLandscape),
					(AdFrameLayout) mParentActivity.findViewById(R.id.adFrameLandscape),
					this);
			mInterstitialAdUnit = new InterstitialAdUnit("YOUR_INTERSTITIAL_AD_UNIT_ID", mParentActivity, this);
		}
		// The native unit is built on every platform, unlike the banner and interstitial units.
		mNativeAdUnit = new NativeAdUnit("YOUR_NATIVE_AD_UNIT_ID", mParentActivity, this);
		// Runs last because it needs both banner units and the consent info created above.
		resetBannerAd();
	}

	// 一時停止契機のADの処理
	public void onPause()
	{
		mBannerAdUnitP.pause();
		mBannerAdUnitL.pause();
	}

	// ADのResume契機処理
	public void onResume()
	{
		mBannerAdUnitP.resume();
		mBannerAdUnitL.resume();
	}

	// ADの破棄契機処理
	public void onDestroy()
	{
		// Native destroy releases only an ad the unit still holds, not one already handed out as
		// AdContent.
		mBannerAdUnitP.destroy();
		mBannerAdUnitL.destroy();
		mConsentInfo.destroy();
		mNativeAdUnit.destroy();
	}

	// 無料版の案内ダイアログを表示する
	public void showNoticeDlg()
	{
		// mShowMsg stops a second notice from stacking on an open one; each way out of the dialog
		// clears it.
		if (mShowMsg)
		{
			return;
		}
		mShowMsg = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_notice_free_version);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mShowMsg = false;
			}
		});
		builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mShowMsg = false;
				// Choosing purchase leads to a second confirmation dialog from showMarket before
				// the store opens.
				showMarket();
			}
		});
		builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mShowMsg = false;
			}
		});
		builder.show();
	}

	// ライセンス認証エラーダイアログ表示
	public void showLicenseErrorDlg()
	{
		// Each way out of this dialog sends HANDLER_ID_CLOSE; purchase opens the store directly,
		// without the confirmation step.
		if (mParentActivity.isFinishing())
		{
			return;
		}

		// ダイアログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_notice_free_version);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMarketWithoutDialog();
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.show();
	}

	public void showMarket()
	{
		if (mParentActivity.isFinishing())
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle(R.string.menu_purchase);
		builder.setMessage(R.string.msg_purchase_google_play);
		builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMarketWithoutDialog();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	public void showMarketWithoutDialog()
	{
		// Opens the store URI given at construction as a new task; any exception from
		// startActivity, such as no app handling the URI, is caught, and nothing opens.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mParentActivity.startActivity(intent);
		} catch (Exception e) {
			;
		}
	}
	public boolean requestConsentInfoUpdate(ConsentInfo.ConsentInfoListener listener)
	{
		return mConsentInfo.requestConsentInfoUpdate(listener);
	}

	// ネイティブ広告を表示するダイアログメニューを作成
	public NativeAdDialogMenu createNativeAdDialogMenu(Context context, Menu menu)
	{
		return new NativeAdDialogMenu(context, menu, mNativeAdUnit);
	}

	public void loadNativeAd() {
		// Skipped before onCreate or without consent; the native unit itself ignores the call
		// while a request is pending or an ad is waiting to be taken.
		if (mNativeAdUnit == null) {
			return;
		}
		if (!mConsentInfo.isAdConsented())
		{
			return;
		}
		boolean personalizedAd = mConsentInfo.isPersonalizedAd();
		mNativeAdUnit.loadAd(personalizedAd);
	}

	// ネイティブ広告を取得
	public NativeAdUnit.AdContent getNativeAdContent()
	{
		// Returns null when no ad is waiting; each returned content takes the ad, so the next call
		// needs a fresh load.
		return mNativeAdUnit.getAdContent();
	}

	// インタースティシャル広告のコールバック(2)
	@Override
	public void onAdLoaded(InterstitialAdUnit unit) {
	}
	@Override
	public void onAdShown(InterstitialAdUnit unit)
	{
	}

	// 全画面広告のコールバック(3)
	@Override
	public void onAdFailedToLoad(InterstitialAdUnit unit, int code) {
	}

	// バナー広告のコールバック(3)
	@Override
	public void onAdFailedToLoad(BannerAdUnit unit, int code) {
	}

	private boolean isAirPlaneMode(Context context)
	{
		// Below KitKat this reports false without reading settings; otherwise the global airplane
		// flag decides, read as 0 when unset.
		if (!EnvironmentMan.isKitkatOrLater())
		{
			return false;
		}

		ContentResolver contentResolver = context.getContentResolver();

		int result = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0);
		return result != 0;
	}
	private boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	public boolean isRestrictionEnabled(Context context)
	{
		boolean rv;
		if (!AdUtils.isAdSupportedPlatform(context))
		{
			return false;
		}
		if (!EnvironmentMan.isKitkatOrLater())
		{
			return false;
		}

		// True only when airplane mode is on and no network is connected; for example, airplane
		// mode with Wi-Fi turned back on gives false.
		rv = isAirPlaneMode(context);
		rv = rv && !isNetworkConnected(context);
		return rv;
	}

	@Override
	public String[] getTestDevices() {
		// An empty list means the requests built by the units add no test devices.
		return new String[0];
	}

	// ネイティブ広告のコールバック(2)
	@Override
	public void onAdLoaded(NativeAdUnit unit) {

	}

	@Override
	public void onAdFailedToLoad(NativeAdUnit unit, int code) {

	}
}

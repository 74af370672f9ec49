/*
 * Runs banner and interstitial ads and the purchase prompts for an Android activity. onCreate must
 * run first: it binds a portrait and a landscape banner AdView from the activity's layout and
 * creates one interstitial unit, and the lifecycle methods then pause, resume, reload and destroy
 * them. Both ad kinds share one AdRequest.Builder, and an interstitial request is held back while
 * the current banner is loading; the banner's listener callbacks then retry it. Listener callbacks
 * update the flags that getShowAd and isAdActive report, while the dialogs send the user to the
 * stored URI and isRestrictionEnabled reports airplane mode with no network.
 */
package com.dormevex.johngbalite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormevex.common.EmuEnvironment;

public class LiteVersionHelper {
    public static final int HANDLER_ID_SHOWMSG = 10000;
    /**
     * Posted to mHandler by every way out of showLicenseErrorDlg, so the handler's owner learns
     * the dialog has ended.
     */
    public static final int HANDLER_ID_CLOSE  = 10002;

    private static final boolean STRICT_AD_CHECK = false;

    /**
     * Compile-time switches; with one false, the matching unit is never created and its load and
     * show calls do nothing.
     */
    private static final boolean USE_BANNERAD        = true;
    private static final boolean USE_INTERSTITIALAD  = true;

    /**
     * Both start true so getShowAd reports ads before any load finishes; mShowIAd drops to false
     * on a non-network interstitial failure and returns to true on the next successful load.
     */
    private boolean mShowBAd    = true;
    private boolean mShowIAd    = true;
    /**
     * Set by the first banner that loads and never cleared in this class.
     */
    private boolean mAdActive   = false;

    /**
     * Aliases whichever of the two orientation units is on screen; the interstitial unit reads its
     * busy flag before requesting.
     */
    private BannerAdUnit mCurrentBannerAdUnit = null;
    private BannerAdUnit mBannerAdUnitPortrait  = null;
    private BannerAdUnit mBannerAdUnitLandscape = null;

    private InterstitialAdUnit mInterstitialAdUnit = null;

    private boolean mShowMsg    = false;

    private Activity mParentActivity = null;
    private Handler  mHandler = null;
    private String   mUri     = null;

    /**
     * Reused for every request, with build() producing a fresh AdRequest each time.
     */
    private AdRequest.Builder mBuilder = new AdRequest.Builder();

    private FirebaseAnalytics mAnalytics = null;

    public LiteVersionHelper(Activity activity, Handler handler, String uri, FirebaseAnalytics analytics) {
        mParentActivity  = activity;
        mHandler         = handler;
        mUri             = uri;
        mAnalytics       = analytics;
    }

    /**
     * Undefined or square orientation yields false, so those cases get the portrait banner.
     */
    private boolean isLandscape() {
        boolean        ret = false;
        Resources       res = mParentActivity.getResources();         // Get Resources instance
        Configuration config = res.getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ret = true;
        }
        return ret;
    }

    public boolean getShowAd() {
        // On a platform without ad support this is always true, whatever the two flags hold.
        return ( (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) || mShowBAd || mShowIAd);
    }

    /**
     * Needs onCreate to have created the interstitial unit.
     */
    public boolean getShowInterstitialAd() {
        return mInterstitialAdUnit.mShowInterstitialAd;
    }

    public boolean isAdActive() {
        return mAdActive;
    }

    /**
     * Call after an orientation change. The previous unit is hidden before the new one is shown,
     * so when both are the same unit, as on the call from onCreate, it still ends up visible.
     */
    public void resetBannerAd() {
        BannerAdUnit prevAdViewUnit = mCurrentBannerAdUnit;

        mCurrentBannerAdUnit  = isLandscape() ? mBannerAdUnitLandscape : mBannerAdUnitPortrait;

        prevAdViewUnit.setVisibility(View.GONE);
        mCurrentBannerAdUnit.setVisibility(View.VISIBLE);

        // Each unit keeps its ad once loaded, so only a unit that has never loaded requests one.
        if(!mCurrentBannerAdUnit.mShowBannerAd) {
            loadBannerAd();
        }
    }

    public void loadBannerAd() {
        if(USE_BANNERAD) {
            if(mCurrentBannerAdUnit != null) {
                mCurrentBannerAdUnit.loadAd();
            }
        }
    }

    public void loadInterstitialAd() {
        if(USE_INTERSTITIALAD) {
            if(mInterstitialAdUnit != null) {
                mInterstitialAdUnit.loadAd();
            }
        }
    }

    public boolean showInterstitialAd() {
        // False until an interstitial has finished loading, and also when no unit exists.
        return USE_INTERSTITIALAD ? (mInterstitialAdUnit == null ? false : mInterstitialAdUnit.showAd()) : false;
    }

    /**
     * Both AdView ids must already be in the activity's layout, because BannerAdUnit looks them up
     * with findViewById.
     */
    public void onCreate() {
        if(USE_BANNERAD) {
            mBannerAdUnitPortrait   = new BannerAdUnit(R.id.adViewPortrait);
            mBannerAdUnitLandscape  = new BannerAdUnit(R.id.adViewLandscape);
        }
        if(USE_INTERSTITIALAD) {
            mInterstitialAdUnit     = new InterstitialAdUnit();
        }

        if(USE_BANNERAD) {
            // The current unit must be set first, because resetBannerAd hides the previous unit
            // through this reference.
            mCurrentBannerAdUnit = isLandscape() ? mBannerAdUnitLandscape : mBannerAdUnitPortrait;
            resetBannerAd();
        }
    }

    /**
     * Both units are paused, not just the visible one; onCreate must have run.
     */
    public void onPause() {
        if(USE_BANNERAD) {
            mBannerAdUnitPortrait.pause();
            mBannerAdUnitLandscape.pause();
        }
    }

    public void onResume() {
        if(USE_BANNERAD) {
            mBannerAdUnitPortrait.resume();
            mBannerAdUnitLandscape.resume();
            // Requests nothing if the current banner has already loaded or is loading; the
            // interstitial request may be deferred behind it.
            loadBannerAd();
        }
        if(USE_INTERSTITIALAD) {
            loadInterstitialAd();
        }
    }

    public void onDestroy() {
        if(USE_BANNERAD) {
            mBannerAdUnitPortrait.destroy();
            mBannerAdUnitLandscape.destroy();
        }
    }

    public void showNoticeDlg() {
        // mShowMsg keeps a second notice dialog from opening while one is shown; cancel and both
        // buttons clear it.
        if(mShowMsg == false) {
            mShowMsg = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);

            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.msg_notice_free_version);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mShowMsg = false;
                }
            });
            builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mShowMsg = false;
                    showMarket();
                }
            });
            builder.setNegativeButton(R.string.button_later,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mShowMsg = false;
                }
            });
            // Show a dialog
            builder.show();
        }
    }

    public void showLicenseErrorDlg() {
        // Skipped while the activity is finishing, so no dialog is attached to an activity that is
        // going away.
        if(!mParentActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.msg_notice_free_version);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store link like showMarket, then still posts the close message.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mParentActivity.startActivity(it);
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            // The builder keeps this listener in place of the earlier one; both post the same
            // message.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.show();
        }
    }

    public void showMarket() {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mParentActivity.startActivity(it);
    }

    @SuppressLint("NewApi")
    private boolean isAirPlaneMode(Context context) {
        boolean ret = false;
        if(EmuEnvironment.isKitkatOrLater()) {
            int result = Settings.Global.getInt( context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,  0 );
            ret = (result != 0);
        }
        return ret;
    }

    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as disconnected.
        return ( (networkInfo != null) && (networkInfo.isConnected()) );
    }

    /**
     * True only when both hold: airplane mode on with Wi-Fi switched back on gives a connected
     * network and so returns false.
     */
    public boolean isRestrictionEnabled(Context context) {
        boolean ret = false;
        if(EmuEnvironment.isKitkatOrLater()) {
            boolean airplaneMode = isAirPlaneMode(context);
            boolean networkConnected = isNetworkConnected(context);

            if(airplaneMode && !networkConnected) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Holds one interstitial ad and its state: busy while a request is in flight, showing until
     * closed, and a pending-request flag that the banner callbacks act on.
     */
    private class InterstitialAdUnit extends AdListener {
        private InterstitialAd  mInterstitialAd       = null;
        private boolean        mShowInterstitialAd   = false;
        private boolean        mBusyInterstitialAd   = false;
        private boolean        mRequestLoadAd        = false;

        private InterstitialAdUnit() {
            // On platforms without ad support mInterstitialAd stays null, so loadAd and showAd do
            // nothing.
            if(EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
                // Create interstitial Ad
                mInterstitialAd = new InterstitialAd(mParentActivity);
                mInterstitialAd.setAdListener(this);
                // Insert the Ad Unit ID
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }
        }

        /**
         * A request goes out only when none is in flight, no ad is already loaded and the current
         * banner is idle; otherwise it is skipped or deferred.
         */
        private void loadAd() {
            if (EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
                if (mInterstitialAd != null) {
                    if (!mBusyInterstitialAd) {
                        if (!mInterstitialAd.isLoaded()) {
                            // Wait until the banner ad finishes loading
                            if (mCurrentBannerAdUnit.mBusyBannerAd) {
                                // The banner's onAdLoaded and onAdFailedToLoad see this flag and
                                // call loadAd again.
                                mRequestLoadAd = true;
                            } else {
                                mInterstitialAd.loadAd(mBuilder.build());
                                mBusyInterstitialAd = true;
                                mRequestLoadAd = false;
                            }
                        }
                    }
                }
            }
        }

        /**
         * mShowInterstitialAd stays true from a successful show until onAdClosed clears it.
         */
        private boolean showAd() {
            boolean ret = false;
            if (mInterstitialAd != null) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mShowInterstitialAd = true;
                    mAnalytics.logEvent("show_interstitial_ad", null);
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Clearing the busy flag lets the next loadAd call retry. A network error leaves mShowIAd
         * as it was; any other code turns it off until a later load succeeds.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            mBusyInterstitialAd = false;
            switch(errorCode) {
                case AdRequest.ERROR_CODE_NETWORK_ERROR :
                    break;
                default :
                    mShowIAd = false;
                    break;
            }
        }

        @Override
        public void onAdLoaded() {
            mBusyInterstitialAd = false;
            mShowIAd = true;
        }

        /**
         * After the user dismisses the ad, getShowInterstitialAd reports false again.
         */
        public void onAdClosed() {
            mShowInterstitialAd = false;
        }
    }

    /**
     * Wraps one AdView found by id and listens for its results; loaded and busy flags limit it to
     * one request at a time and no requests once an ad has loaded.
     */
    private class BannerAdUnit extends AdListener {
        private AdView  mAdView       = null;
        private boolean mShowBannerAd = false;
        private boolean mBusyBannerAd = false;

        private BannerAdUnit(int id) {
            if(EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
                // The id must name an AdView in the current layout, or the listener cannot be
                // attached.
                mAdView = (AdView)mParentActivity.findViewById(id);
                mAdView.setAdListener(this);
            }
        }

        /**
         * NO_FILL and every other code take the same path. mShowBannerAd stays false, so a later
         * loadAd retries, and a deferred interstitial request runs now that the banner is idle.
         */
        public void onAdFailedToLoad(int errorCode) {
            mBusyBannerAd = false;
            switch(errorCode) {
                case AdRequest.ERROR_CODE_NO_FILL :
                default :
                    if(mInterstitialAdUnit.mRequestLoadAd) {
                        mInterstitialAdUnit.loadAd();
                    }
                    break;
            }
        }

        /**
         * Once this runs, loadAd on this unit sends nothing more; it also releases any
         * interstitial request waiting on the banner.
         */
        public void onAdLoaded() {
            mBusyBannerAd   = false;
            mShowBannerAd   = true;
            mAdActive       = true;
            mShowBAd        = true;
            if(mInterstitialAdUnit.mRequestLoadAd) {
                mInterstitialAdUnit.loadAd();
            }
            mAnalytics.logEvent("show_banner_ad", null);
        }


        private void loadAd() {
            if (EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
                if (mAdView != null) {
                    if (!mBusyBannerAd) {
                        if (!mShowBannerAd) {
                            mAdView.loadAd(mBuilder.build());
                            mBusyBannerAd = true;
                        }
                    }
                }
            }
        }

        /**
         * The pause, resume, destroy and visibility calls tolerate a null AdView, which is the
         * case on platforms without ad support.
         */
        private void pause() {
            if (mAdView != null) {
                mAdView.pause();
            }
        }

        private void resume() {
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        private void destroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
        }

        private void setVisibility(int visibility) {
            if(mAdView != null) {
                mAdView.setVisibility(visibility);
            }
        }
    }
}

/*
 * Robolectric tests of the ad layer as the rest of the app sees it. They cover the consent form,
 * the banner frame in the game and layout editor screens, interstitial requests after a return
 * from another screen, and the restriction put on the game when airplane mode is on and no network
 * is active. The game tests start LiteEmuActivity through TestHost.startGame and end it with
 * pause, stop and destroy, so no activity carries over into the next test.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import com.dormevex.TestHost;
import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.emu.R;
import com.dormevex.johngbalite.LiteEmuActivity;
import com.dormevex.layout.EmuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    /**
     * Runs before every test, so each case starts with the host installed and the ad platform
     * prepared in that order.
     */
    @Before
    public void setUp() {
        TestHost.install();
        TestHost.adPlatform();
    }

    @Test
    public void consentIsAskedOnceAndAnswersItsListenerOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtils.init(activity);
        // Consent must be reported as required right after init, before any form has been shown or
        // answered.
        assertTrue(AdUtils.isAdConsentRequired());
        // The listener is an anonymous class and can only capture an effectively final local, so
        // dismissals are counted in an AtomicInteger that the test reads afterwards.
        AtomicInteger answers = new AtomicInteger();
        AdUtils.showAdConsentForm(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answers.incrementAndGet();
            }
        });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Until pending work is allowed to run, the dialog is only showing; after settle the
        // listener must have fired exactly once and consent must no longer be required.
        TestHost.settle();
        assertEquals(1, answers.get());
        assertFalse(AdUtils.isAdConsentRequired());

        // with ads off, nothing is asked
        AdPreferences.setAdsEnabled(activity, false);
        // Calling init again after ads are switched off must clear the requirement, so the test
        // expects init to read the ads setting each time it is called.
        AdUtils.init(activity);
        assertFalse(AdUtils.isAdConsentRequired());
    }

    @Test
    public void theGameShowsABannerFrameAndLoadsAdsThatNeverFill() throws Exception {
        AdUtils.init(RuntimeEnvironment.getApplication());
        ActivityController<LiteEmuActivity> game = TestHost.startGame("Star Rally", false);
        // The content view's first child is the root. Its child 0 must be the ad frame, and its
        // child 1 must hold the game's own frame layout as its first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof AdFrameLayout);
        assertTrue(((ViewGroup) root.getChildAt(1)).getChildAt(0) == game.get().findViewById(R.id.game_framelayout));

        // These private fields are read by reflection, so renaming mAdUtils, mInterstitialAd or
        // mBusy breaks this test even if behaviour is unchanged.
        AdUtils ads = ReflectionHelpers.getField(game.get(), "mAdUtils");
        InterstitialAds interstitial = ReflectionHelpers.getField(ads, "mInterstitialAd");
        assertFalse(interstitial.isLoaded());
        // a return from another screen asks for an interstitial; none is filled, so none shows
        game.pause();
        shadowOf(game.get()).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
        game.resume();
        TestHost.settle();
        assertFalse(interstitial.isLoaded());
        // After settling, an unfilled request must leave the interstitial neither loaded nor busy,
        // so a later request is not blocked.
        assertFalse((Boolean) ReflectionHelpers.getField(interstitial, "mBusy"));
        game.pause().stop().destroy();
    }

    @Test
    public void airplaneModeWithoutANetworkRestrictsTheGame() throws Exception {
        // Airplane mode together with a null active network is the combination that must raise the
        // lite restriction toast and disable layout items 10 and 12.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<LiteEmuActivity> game = TestHost.startGame("Star Rally", false);
        assertTrue(ShadowToast.showedToast(game.get().getString(R.string.msg_main_lite_restriction)));
        EmuLayout layout = ReflectionHelpers.getField(game.get(), "mLayout");
        assertFalse(layout.isItemEnabled(10));
        assertFalse(layout.isItemEnabled(12));
        game.pause().stop().destroy();
    }

    @Test
    public void theLayoutEditorHasABannerFrameInPortrait() {
        // The editor is built with the Orientation extra set to 1; with that extra its root must
        // start with the ad frame.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLayoutActivity.class).putExtra("Orientation", 1);
        EditLayoutActivity editor = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof AdFrameLayout);
    }
}

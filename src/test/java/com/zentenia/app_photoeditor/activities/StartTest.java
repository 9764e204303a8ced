/*
 * Covers the app's start-up around ad consent, plus the home screen's privacy link and ads. start
 * builds AllInOneActivity through its Robolectric lifecycle and idles. The tests read the consent
 * dialog from ShadowDialog, the stored choice through Consent, and started intents and finishing
 * through the activity's shadow. The application's state lasts for the whole test, so a second
 * start in the same test sees the choice the first one stored.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.unity3d.services.banners.BannerView;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.testing.AppTesting;
import com.zentenia.util.Consent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and consent, withdrawing consent, the privacy link, ads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AllInOneActivity start() {
        // setup runs create, start, post-create, resume and visible; the idle of 2000 that follows
        // lets the callers find the consent dialog already shown.
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        AppTesting.idle(2000);
        return activity;
    }

    @Test
    public void firstStartAsksConsentOnTheHomeScreenAndASecondStartDoesNot() {
        AllInOneActivity activity = start();
        assertEquals("home", AppTesting.top(activity).getTag());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnConsentYes).performClick();
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED, Consent.getConsentType(activity));
        assertFalse(dialog.isShowing());

        // getShownDialogs counts every dialog shown so far in this test, so a size of 1 means the
        // second start asked nothing.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void consentNoStoresNonPersonalisedAndBackClosesTheApp() {
        AllInOneActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConsentNo).performClick();
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA, Consent.getConsentType(activity));

        // Resetting the choice to not accepted makes the next start ask again; cancelling that
        // dialog, as the back key would, must keep the choice and finish the activity.
        Consent.setConsentType(activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);
        AllInOneActivity second = start();
        ShadowDialog.getLatestDialog().cancel();
        AppTesting.idle(0);
        assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(second));
        assertTrue(second.isFinishing());
    }

    @Test
    public void withdrawConsentResetsItAndRestartsTheHomeScreen() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        AppTesting.top(activity).getView().findViewById(R.id.btnWithdrawConsent).performClick();
        // buttonYes confirms the withdrawal; the activity then starts a fresh AllInOneActivity and
        // finishes itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();

        assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(activity));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLinkOpensThePolicy() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        AppTesting.top(activity).getView().findViewById(R.id.btnMoreGooglePlay).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), view.getDataString());
    }

    @Test
    public void adsStayHiddenInTheTrialAndShowOnceItEnded() throws Exception {
        AllInOneActivity inTrial = AppTesting.startHome();
        // During the trial no banner view is added to the container at all.
        assertEquals(0, ((RelativeLayout) inTrial.findViewById(R.id.adViewContainer)).getChildCount());

        RuntimeEnvironment.getApplication().getSharedPreferences("marketing", 0).edit()
                .putLong("trial_start", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        AllInOneActivity activity = AppTesting.startHome();
        RelativeLayout ads = activity.findViewById(R.id.adViewContainer);
        assertEquals("Banner_Android", ((BannerView) ads.getChildAt(0)).getPlacementId());
        // Each interstitial placement is marked for showing only by its load.
        for (String placement : new String[]{"video", "back", "save", "share"}) {
            assertTrue(SettingsHelper.getBoolean(activity, placement, false));
        }
    }
}

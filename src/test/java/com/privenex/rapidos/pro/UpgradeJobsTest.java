package com.privenex.rapidos.pro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import billing.BillingStandIn;

import com.privenex.rapidos.server.ServiceJobsTest;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.edit.EditGestureFragment;
import com.privenex.rapidos.ui.FragmentWrapperActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20: the upgrade, from the about screen's button or the gesture-limit dialog, against the
 * billing stand-in, which answers not purchased.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {

    /**
     * The app's singletons outlive Robolectric's application between tests: each test starts the
     * app again with fresh ones, and leaves none behind.
     */
    @Before
    public void freshStart() throws Exception {
        ServiceJobsTest.Pump.freshApp();
    }

    /**
     * The stand-in back to not purchased, the app back to free, and no singleton left behind.
     */
    @After
    public void tearDown() throws Exception {
        setPurchased(false);
        ProHelper.updateProState(false);
        ServiceJobsTest.Pump.resetStatics();
    }

    @Test
    public void upgradeFromAboutOrGestureLimitFailsAndAppStaysFree() {
        // the about screen's upgrade button
        FragmentWrapperActivity about = openAbout();
        about.findViewById(R.id.upgrade).performClick();
        idle();
        assertFailureShown(about);
        assertFree();
        assertEquals(View.VISIBLE, about.findViewById(R.id.upgrade).getVisibility());

        // the gesture-limit dialog's upgrade button, on the main screen
        for (int i = 0; i < ProConfig.RESTRICTION_MAX_GESTURES; i++) {
            GestureEntity e = new GestureEntity();
            e.setTitle("g" + i);
            e.setActionId("actionHome");
            App.getGestureDB().add(e);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(EditGestureFragment.checkProRestriction(main, main.getUpgrader().getUpgradeCallback()));
        android.support.v7.app.AlertDialog limit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFailureShown(main);
        assertFree();
    }

    /**
     * The billing service decides: a stored upgraded flag it does not back is dropped when a
     * screen sets the upgrader up; an item it reports owned makes the app pro.
     */
    @Test
    public void billingAnswerDecidesTheProState() throws Exception {
        App.getPrefHelper().setIsAppUpgraded(true);
        ProHelper.applyProState(true);
        openAbout();
        assertFree();

        setPurchased(true);
        FragmentWrapperActivity about = openAbout();
        assertTrue(App.isPro());
        assertTrue(App.getPrefHelper().getIsAppUpgraded());
        assertEquals(about.getString(R.string.app_name_pro), ProHelper.getAppTitle(about));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentWrapperActivity openAbout() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT);
        FragmentWrapperActivity about = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        idle();
        return about;
    }

    private static void assertFailureShown(android.app.Activity activity) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.pro_failedPurchaseMessage), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    private static void assertFree() {
        assertFalse(App.isPro());
        assertFalse(App.getPrefHelper().getIsAppUpgraded());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name_free),
                ProHelper.getAppTitle(RuntimeEnvironment.getApplication()));
    }

    /** Test code only: sets the stand-in's stored state, which the app itself never changes. */
    private static void setPurchased(boolean purchased) {
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPurchased", purchased);
    }
}

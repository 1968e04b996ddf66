/*
 * Opens the about screen from the main activity's menu under Robolectric and checks where each of
 * its items leads: the rating, social and contact links, the other-app menu entries and the legal
 * notices dialog. Each click is followed by idling the main looper and reading the next started
 * activity, and the helper for link buttons also requires the new-task flag. The app is restarted
 * with fresh singletons before the test, and they are dropped after it.
 */
package com.privenex.rapidos.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.privenex.rapidos.server.ServiceJobsTest;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19: the main menu's About opens the about screen; each of its items leads where it says.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

    /**
     * The app's singletons outlive Robolectric's application between tests: each test starts the
     * app again with fresh ones, and leaves none behind.
     */
    @Before
    public void freshStart() throws Exception {
        ServiceJobsTest.Pump.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        // Only the statics are cleared: this test starts no service, so there is no Pump to end.
        ServiceJobsTest.Pump.resetStatics();
    }

    @Test
    public void mainMenuAboutShowsVersionLinksNoticesAndUpgrade() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click only queues an intent; the about screen is then built from that intent by
        // hand.
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), intent.getComponent().getClassName());
        FragmentWrapperActivity about = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        // Lets the wrapped screen's pending work on the main looper run before its views are read.
        idle();

        assertEquals("v2.3", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.upgrade).getVisibility());

        String pkg = about.getPackageName();
        // The rating link points at this build's own package, read from the activity rather than
        // fixed.
        assertEquals("market://details?id=" + pkg, clicked(about, R.id.rate).getDataString());
        assertEquals("http://www.facebook.com/examplevendor", clicked(about, R.id.social_facebook).getDataString());
        assertEquals("http://plus.google.com/100000000000000000000", clicked(about, R.id.social_gplus).getDataString());
        assertEquals("http://twitter.com/examplevendor", clicked(about, R.id.social_twitter).getDataString());

        Intent mail = clicked(about, R.id.contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + App.VENDOR_EMAIL, mail.getDataString());
        assertArrayEquals(new String[] { App.VENDOR_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the free app name string resource.
        assertEquals(about.getString(R.string.app_name_free), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // other apps, from the screen's menu
        shadowOf(about).clickMenuItem(R.id.action_carpus);
        // Menu items of the about screen are read from that activity's queue of started
        // activities.
        assertEquals("market://details?id=com.privenex.carpus", shadowOf(about).getNextStartedActivity().getDataString());
        shadowOf(about).clickMenuItem(R.id.action_digitcontrol);
        assertEquals("market://details?id=com.privenex.digitcontrol", shadowOf(about).getNextStartedActivity().getDataString());

        // legal notices: the bundled page in a dialog
        about.findViewById(R.id.show_legal_notices).performClick();
        idle();
        // Looked up only after idling, since showing a DialogFragment commits on the main looper.
        DialogFragment notices = (DialogFragment) about.getFragmentManager().findFragmentByTag("WebDialog");
        assertNotNull(notices);
        Dialog dialog = notices.getDialog();
        assertEquals(true, dialog.isShowing());
        WebView page = findWebView(dialog.getWindow().getDecorView());
        // The shadow records the last URL passed to the WebView, which is how the bundled asset
        // page is checked.
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A link must start an activity with FLAG_ACTIVITY_NEW_TASK set; masking isolates that flag so
     * other flags on the intent do not matter.
     */
    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return started;
    }

    /**
     * Depth-first search of the dialog's view tree; returns the first WebView found, or null if
     * there is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}

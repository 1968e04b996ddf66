/*
 * Runs the hotspot settings end to end in Robolectric: each test opens the activation screen,
 * drives the hotspot editor window with simulated touches, then reads back the stored place and
 * size or looks for the hotspot window the running service adds. The editor and the shown hotspot
 * are found by scanning the open windows through the shared support helpers, either by content or
 * by exact layout params. The tests expect no editor window to be left open after OK. The expected
 * numbers are drag offsets added to a start of (0, 0) and 100 x 100, the values seen before any
 * edit.
 */
package com.privenex.rapidos.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.server.MainServer;
import com.privenex.taflib.types.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static com.privenex.rapidos.server.ActivationJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the activation settings edit the hotspot for the current orientation and store its place
 * and size; the started service shows it there, and a tap on it activates the service.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotJobTest {

    /**
     * Kept so tearDown can destroy a service a test started; it stays null in a test that fails
     * before startServer.
     */
    private ServiceController<MainServer> mServer;

    @Before
    public void setUp() throws Exception {
        // Both tests rely on starting from the default stored hotspot places, for example the
        // portrait place of (0, 0) asserted after only a landscape edit.
        resetAppState();
    }

    @After
    public void tearDown() {
        // The service is only destroyed when a test got as far as starting it.
        if (mServer != null) mServer.destroy();
    }

    @Test
    public void editedHotspotIsStoredAndATapOnItActivates() {
        PreferenceFragment activation = openActivationSettings();

        // Editing: drag the area, drag its corner handle, tap OK.
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_SELECT_PORTRAIT_HOTSPOT);
        // The editor window is found as the window holding a TextView. Child 0 is its OK button
        // and child 1 its corner handle.
        ViewGroup edit = windowHolding(TextView.class);
        assertNotNull(edit);
        // Dragging from (10, 10) to (40, 110) moves the area by (30, 100), so from (0, 0) the
        // stored place becomes (30, 100).
        touch(edit, MotionEvent.ACTION_DOWN, 10, 10);
        touch(edit, MotionEvent.ACTION_MOVE, 40, 110);
        touch(edit, MotionEvent.ACTION_UP, 40, 110);
        View handle = edit.getChildAt(1);
        // The handle drag of (40, 60) grows the default 100 x 100 area to 140 x 160.
        touch(handle, MotionEvent.ACTION_DOWN, 0, 0);
        touch(handle, MotionEvent.ACTION_MOVE, 40, 60);
        touch(handle, MotionEvent.ACTION_UP, 40, 60);
        View ok = edit.getChildAt(0);
        touch(ok, MotionEvent.ACTION_DOWN, 1, 1);
        touch(ok, MotionEvent.ACTION_UP, 1, 1);
        // Posted work must run before the editor window is gone and the values are stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(windowHolding(TextView.class));
        assertEquals(new Point(30, 100), App.getActivationPrefHelper().getHotspotPortraitPos());
        assertEquals(new Size(140, 160).toString(), App.getActivationPrefHelper().getHotspotPortraitSize().toString());

        // Display mode: the service shows the hotspot there once it is switched on.
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT);
        mServer = startServer();
        // Held in a final local so the method reference passed to waitFor can capture it.
        final MainServer server = mServer.get();
        // Found by exact layout params, so any difference in place or size counts as not shown.
        assertNotNull(hotspotWindow(30, 100, 140, 160));
        // Moved again while the service runs, with the stored size kept: the hotspot follows.
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_SELECT_PORTRAIT_HOTSPOT);
        // A drag from (10, 10) to (40, 60) moves the area by (30, 50), from (30, 100) to (60,
        // 150). The 140 x 160 size is left as it was.
        moveEditedHotspot(40, 60);
        View spot = hotspotWindow(60, 150, 140, 160);
        assertNotNull(spot);
        // The tap goes straight to the shown hotspot's view, and the result is checked through
        // server.isActivated.
        touch(spot, MotionEvent.ACTION_DOWN, 5, 5);
        touch(spot, MotionEvent.ACTION_UP, 5, 5);
        waitFor(server::isActivated);
    }

    /**
     * Each orientation's row edits only in that orientation and stores only that orientation's
     * place; the running service moves the hotspot there on rotation, and switching the hotspot
     * off removes it.
     */
    @Test
    public void hotspotFollowsOrientationAndItsSwitch() {
        PreferenceFragment activation = openActivationSettings();
        // In portrait the landscape row opens no editor and shows a toast instead.
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_SELECT_LANDSCAPE_HOTSPOT);
        assertNull(windowHolding(TextView.class));
        assertEquals(App.getContext().getString(R.string.msg_pref_turnToLandscapeMsg), ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.setQualifiers("+land");
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_SELECT_LANDSCAPE_HOTSPOT);
        // The drag of (20, 30) from (0, 0) gives the landscape place (20, 30). The portrait place
        // stays at its default.
        moveEditedHotspot(30, 40);
        assertEquals(new Point(20, 30), App.getActivationPrefHelper().getHotspotLandscapePos());
        assertEquals(new Point(0, 0), App.getActivationPrefHelper().getHotspotPortraitPos());

        RuntimeEnvironment.setQualifiers("+port");
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT);
        mServer = startServer();
        // Still portrait, so the service shows the unedited portrait hotspot.
        assertNotNull(hotspotWindow(0, 0, 100, 100));

        RuntimeEnvironment.setQualifiers("+land");
        Display display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The qualifiers change the resources, but the display rotation and the service's
        // configuration callback are set and called directly here.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        mServer.get().onConfigurationChanged(App.getContext().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        // After rotation the portrait window must be gone and the landscape one shown, with the
        // same default size.
        assertNull(hotspotWindow(0, 0, 100, 100));
        assertNotNull(hotspotWindow(20, 30, 100, 100));

        // A second click switches the hotspot off. The idle lets the service remove its window.
        clickPreference(activation, ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(hotspotWindow(20, 30, 100, 100));
    }

    /** Drags the hotspot being edited from (10, 10) to the given point and taps OK. */
    private static void moveEditedHotspot(int x, int y) {
        // Assumes an editor is open. A null here fails with a NullPointerException rather than an
        // assertion.
        ViewGroup edit = windowHolding(TextView.class);
        touch(edit, MotionEvent.ACTION_DOWN, 10, 10);
        touch(edit, MotionEvent.ACTION_MOVE, x, y);
        touch(edit, MotionEvent.ACTION_UP, x, y);
        touch(edit.getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
        touch(edit.getChildAt(0), MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared with other tests in the package. The first idle commits the settings activity's first
     * fragment, and the second commits the activation screen that replaces it in R.id.content. The
     * fragment is therefore looked up again rather than reused.
     */
    static PreferenceFragment openActivationSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content),
                SettingsActivity.KEY_PREF_ACTIVATION_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Clicks the preference's row in the fragment's list, as a tap does. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        // Needs the fragment's view to exist, so it only works after the fragment has been
        // attached and idled.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Object pref = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity with the fragment's own Preference object, not by key.
            if (list.getAdapter().getItem(i) == pref) {
                // The null view is accepted because the list passes the position on to its
                // item-click handling.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Returns the first window whose params match all four values exactly, or null. This lets
     * callers assert either that a hotspot is shown or that it is gone.
     */
    static View hotspotWindow(int x, int y, int width, int height) {
        for (View v : windows()) {
            WindowManager.LayoutParams p = params(v);
            if (p.x == x && p.y == y && p.width == width && p.height == height) return v;
        }
        return null;
    }
}

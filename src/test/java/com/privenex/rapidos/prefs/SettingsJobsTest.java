/*
 * Drives every settings screen as a user would, through the menu or the service's notification,
 * and checks that each change lands in its prefs helper. Each check also covers what the running
 * service or widget shows. The private helpers at the end act on a PreferenceFragment that
 * screen() fetches after idling the main looper. Each click, choose, slide or pick helper idles
 * after acting, so stored values and listener effects can be asserted right away. field and call
 * use reflection to reach service state that has no public getter. The last test exercises the
 * helpers' listener rules without any screen.
 */
package com.privenex.rapidos.prefs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.privenex.rapidos.server.ServiceJobsTest;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.server.MainServer;
import com.privenex.rapidos.ui.widget.WidgetOverlay;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.types.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: the settings screens, opened from the main menu or the running service's notification,
 * change every shown setting in its helper's file, and the running service and widget follow
 * through the helpers' listeners; the helpers' rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The app's singletons outlive Robolectric's application between tests: drop them and run the
     * app's start again, so helpers and database belong to this test's application.
     */
    @Before
    public void freshStart() throws Exception {
        ServiceJobsTest.Pump.freshApp();
    }

    /**
     * Leaves no singleton bound to this test's application (and settings) for the next test.
     */
    @After
    public void tearDown() throws Exception {
        ServiceJobsTest.Pump.resetStatics();
    }

    @Test
    public void mainMenuSettingsChangeEveryShownSetting() {
        // The menu click only records the started intent. The settings activity is then built from
        // that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();

        // general
        PreferenceFragment general = screen(settings);
        // The assertions expect one click to turn each of these off, so both start on.
        click(general, GeneralPrefHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);
        click(general, GeneralPrefHelper.KEY_PREF_PERSISTENT_NOTIFICATION);
        choose(general, GeneralPrefHelper.KEY_PREF_NOTIFICATION_PRIORITY, "high");
        GeneralPrefHelper gen = App.getGeneralPrefHelper();
        assertFalse(gen.getAutostartServerOnBoot());
        assertFalse(gen.getPersistentNotification());
        assertEquals("high", gen.getNotificationPriority());
        // The summary shows the entry label, "High", for the stored value "high".
        assertEquals("High", general.findPreference(GeneralPrefHelper.KEY_PREF_NOTIFICATION_PRIORITY).getSummary());

        // activation
        click(general, SettingsActivity.KEY_PREF_ACTIVATION_SETTINGS);
        // Opening a sub-screen replaces the fragment in R.id.content, so the screen is fetched
        // again.
        PreferenceFragment activation = screen(settings);
        assertTrue(activation instanceof ActivationSettingsFragment);
        click(activation, ActivationPrefHelper.KEY_PREF_AUTO_SHOW_WIDGET);
        click(activation, ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT);
        click(activation, ActivationPrefHelper.KEY_PREF_ENABLE_PROXIMITY_ACTIVATION);
        // slide returns the bar's new progress. The first assertion checks the step changed the
        // value, and the second that the helper holds that same number.
        int slide = slide(activation, ActivationPrefHelper.KEY_PREF_HAND_SLIDE_MIN_DURATION);
        ActivationPrefHelper act = App.getActivationPrefHelper();
        assertFalse(act.getAutoShowWidget());
        assertTrue(act.getEnableHotspot());
        assertTrue(act.getEnableProximityActivation());
        assertNotEquals(350, slide);
        assertEquals(slide, act.getHandSlideMinDuration());
        // Back pops to the general screen. The idle commits that pop before the next row is
        // clicked.
        settings.onBackPressed();
        idle();

        // action feedback
        click(screen(settings), SettingsActivity.KEY_PREF_ACTIONS_SETTINGS);
        PreferenceFragment actions = screen(settings);
        assertTrue(actions instanceof ActionsSettingsFragment);
        click(actions, ActionsPrefHelper.KEY_PREF_ENABLE_ACTION_FEEDBACK);
        choose(actions, ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_TYPE, "text");
        choose(actions, ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_THEME, "light");
        ActionsPrefHelper acts = App.getActionsPrefHelper();
        assertFalse(acts.getEnableActionFeedback());
        assertEquals("text", acts.getActionFeedbackType());
        assertEquals("light", acts.getActionFeedbackTheme());
        settings.onBackPressed();
        idle();

        // UI
        click(screen(settings), SettingsActivity.KEY_PREF_UI_SETTINGS);
        PreferenceFragment ui = screen(settings);
        assertTrue(ui instanceof UiSettingsFragment);
        int widget = slide(ui, UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY);
        int panel = slide(ui, UiPrefHelper.KEY_PREF_GESTURE_PANEL_TRANSPARENCY);
        // pickColor returns what the wheel reports after setColor, so the checks compare against
        // that value rather than Color.BLUE.
        int bg = pickColor(ui, UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR, Color.BLUE);
        int stroke = pickColor(ui, UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR, Color.GREEN);
        UiPrefHelper uiPrefs = App.getUiPrefHelper();
        assertNotEquals(40, widget);
        assertEquals(widget, uiPrefs.getWidgetTransparency());
        assertNotEquals(50, panel);
        assertEquals(panel, uiPrefs.getGesturePanelTransparency());
        assertNotEquals(DefaultPrefs.GESTURE_PANEL_BACKGROUND_COLOR, bg);
        assertEquals(bg, uiPrefs.getGesturePanelBackgroundColor());
        assertNotEquals(DefaultPrefs.GESTURE_PANEL_STROKE_COLOR, stroke);
        assertEquals(stroke, uiPrefs.getGesturePanelStrokeColor());
        // The summary is the colour as eight hex digits with alpha first; 0xFF0000FF would read
        // "#FF0000FF".
        assertEquals(String.format("#%08X", bg), ui.findPreference(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR).getSummary());
        // No idle is needed here because screen() idles before it looks the fragment up.
        settings.onBackPressed();

        // the theme (the screen is then rebuilt with it)
        choose(screen(settings), GeneralPrefHelper.KEY_PREF_THEME, "dark");
        assertEquals("dark", gen.getTheme());
    }

    @Test
    public void notificationSettingsChangesReachTheRunningService() throws Exception {
        // The service is started with ACTION_START, as the app starts it, and then polled until
        // isStarted is true.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainServer.class).setAction(BaseServer.ACTION_START);
        ServiceController<MainServer> controller = Robolectric.buildService(MainServer.class, start).create();
        MainServer server = controller.get();
        controller.startCommand(0, 1);
        // Each round idles the main looper and sleeps 100 ms, so the wait gives up after about 10
        // seconds.
        for (int i = 0; i < 100 && !server.isStarted(); i++) pause();
        assertTrue(server.isStarted());
        idle();

        // the ongoing notification's Settings action opens the settings
        Notification notification = shadowOf(server).getLastForegroundNotification();
        Notification.Action settingsAction = null;
        // The Settings action is picked by its title text. If several match, the last one is kept,
        // and if none matches, settingsAction stays null.
        for (Notification.Action a : notification.actions)
            if (a.title.toString().equals(server.getString(R.string.notif_settings))) settingsAction = a;
        // The pending intent's saved intent is handed to onStartCommand directly, as the system
        // would deliver it, with start id 2.
        server.onStartCommand(shadowOf(settingsAction.actionIntent).getSavedIntent(), 0, 2);
        Intent intent = null;
        // The service starts the settings activity from its own work, so the test polls for it the
        // same way as for the start.
        for (int i = 0; i < 100 && intent == null; i++) {
            pause();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // hotspot and proximity
        click(screen(settings), SettingsActivity.KEY_PREF_ACTIVATION_SETTINGS);
        // These objects are read once, so the later assertions hold only if the service turns
        // these same objects on and off.
        Object hotspot = field(server, "mHotspot");
        Object proximity = field(server, "mProximityDetector");
        // call finds only public no-argument methods.
        assertFalse((Boolean) call(hotspot, "isStarted"));
        assertFalse((Boolean) call(proximity, "isRunning"));
        click(screen(settings), ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT);
        click(screen(settings), ActivationPrefHelper.KEY_PREF_ENABLE_PROXIMITY_ACTIVATION);
        assertTrue((Boolean) call(hotspot, "isStarted"));
        assertTrue((Boolean) call(proximity, "isRunning"));
        // A second click turns proximity activation off again.
        click(screen(settings), ActivationPrefHelper.KEY_PREF_ENABLE_PROXIMITY_ACTIVATION);
        assertFalse((Boolean) call(proximity, "isRunning"));
        settings.onBackPressed();

        // feedback theme
        click(screen(settings), SettingsActivity.KEY_PREF_ACTIONS_SETTINGS);
        // With no change made yet, the service holds the dark feedback style.
        assertEquals(R.style.AppTheme_Dark_Feedback, field(server, "mFeedbackTheme"));
        choose(screen(settings), ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_THEME, "light");
        assertEquals(R.style.AppTheme_Light_Feedback, field(server, "mFeedbackTheme"));
        settings.onBackPressed();

        // widget alpha
        click(screen(settings), SettingsActivity.KEY_PREF_UI_SETTINGS);
        // The widget overlay is a singleton already shown by the running service. Its pinned
        // view's alpha mirrors the transparency setting.
        WidgetOverlay widget = WidgetOverlay.i();
        assertTrue(widget.isShowing());
        View pinned = (View) field(widget, "mLeftPinnedView");
        // An alpha of 0.40 corresponds to a transparency of 40.
        assertEquals(0.40f, pinned.getAlpha(), 0.001f);
        int transparency = slide(screen(settings), UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY);
        // Alpha is the progress divided by 100; a progress of 45 would give 0.45.
        assertEquals(transparency / 100f, pinned.getAlpha(), 0.001f);

        controller.destroy();
    }

    /**
     * The helpers' rule: a setting comes back with its type, the helper's listeners are told
     * of each changed key, a removed listener is not, and a listener nothing holds any more is
     * skipped.
     */
    @Test
    public void helpersReadBackTheirTypesAndTellTheirListeners() throws Exception {
        final List<String> told = new ArrayList<String>();
        BasePrefsHelper.PrefsListener listener = new BasePrefsHelper.PrefsListener() {
            @Override
            public void onPrefChanged(String key) {
                told.add(key);
            }
        };
        UiPrefHelper ui = App.getUiPrefHelper();
        ActivationPrefHelper act = App.getActivationPrefHelper();
        ui.addPrefsListener(listener);
        // Adding the same listener twice still yields one notification per key in the list checked
        // below.
        act.addPrefsListener(listener);
        act.addPrefsListener(listener);
        // The helper's reference is the only one that could keep this listener alive. The
        // assertion that it gets collected passes only if the helper does not hold it strongly.
        WeakReference<BasePrefsHelper.PrefsListener> gone = addGoneListener(act);
        // Up to 50 gc requests are made, since one request need not clear the reference.
        for (int i = 0; i < 50 && gone.get() != null; i++) System.gc();
        assertNull(gone.get());

        ui.setWidgetTransparency(65);
        ui.setGesturePanelStrokeColor(Color.RED);
        ui.setWidgetPos(new Point(12, 34));
        act.setHotspotPortraitPos(new Point(5, 6));
        act.setHotspotPortraitSize(new Size(70, 80));
        act.setHotspotLandscapePos(new Point(7, 8));
        act.setHotspotLandscapeSize(new Size(90, 30));
        // Any notifications posted to the main looper are delivered here.
        idle();

        assertEquals(65, ui.getWidgetTransparency());
        assertEquals(Color.RED, ui.getGesturePanelStrokeColor());
        assertEquals(new Point(12, 34), ui.getWidgetPos());
        assertEquals(new Point(5, 6), act.getHotspotPortraitPos());
        assertEquals("70x80", sizeOf(act.getHotspotPortraitSize()));
        assertEquals(new Point(7, 8), act.getHotspotLandscapePos());
        assertEquals("90x30", sizeOf(act.getHotspotLandscapeSize()));
        // Keys arrive in the order the setters ran, each one once, and the collected listener is
        // never called.
        assertEquals(Arrays.asList(UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY,
                UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR, UiPrefHelper.KEY_PREF_WIDGET_POS,
                ActivationPrefHelper.KEY_PREF_HOTSPOT_PORTRAIT_POS, ActivationPrefHelper.KEY_PREF_HOTSPOT_PORTRAIT_SIZE,
                ActivationPrefHelper.KEY_PREF_HOTSPOT_LANDSCAPE_POS, ActivationPrefHelper.KEY_PREF_HOTSPOT_LANDSCAPE_SIZE), told);

        // the same helpers again after a restart of the app read what was stored
        assertEquals(65, new UiPrefHelper(RuntimeEnvironment.getApplication()).getWidgetTransparency());
        // Fresh helpers on the same application read back what the earlier setters stored.
        assertEquals("90x30", sizeOf(new ActivationPrefHelper(RuntimeEnvironment.getApplication()).getHotspotLandscapeSize()));

        told.clear();
        ui.removePrefsListener(listener);
        ui.setWidgetTransparency(20);
        // Setting the stored value again changes nothing, so no listener is told.
        act.setHotspotPortraitSize(new Size(70, 80)); // unchanged: nobody is told
        idle();
        assertTrue(told.isEmpty());
    }

    /**
     * Once this returns, only the weak reference and the helper point at the listener. If the
     * helper ever calls it, the test fails with the key in the message.
     */
    private static WeakReference<BasePrefsHelper.PrefsListener> addGoneListener(BasePrefsHelper helper) {
        BasePrefsHelper.PrefsListener listener = new BasePrefsHelper.PrefsListener() {
            @Override
            public void onPrefChanged(String key) {
                throw new AssertionError("a listener that is gone was told of " + key);
            }
        };
        helper.addPrefsListener(listener);
        return new WeakReference<BasePrefsHelper.PrefsListener>(listener);
    }

    /**
     * Gives sizes as "WxH" so they can be compared as plain strings.
     */
    private static String sizeOf(Size size) {
        return size.width + "x" + size.height;
    }

    // ---------------------------------------------------------------- screen helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeps in real time so work running off the main looper can finish between idles.
     */
    private static void pause() {
        idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private part of the service or overlay, read where it has no getter. */
    private static Object field(Object target, String name) throws Exception {
        // Walks up the class chain so fields declared in a superclass are found. Only the chain's
        // end raises NoSuchFieldException.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Idling first commits any pending fragment change, so this returns the screen now shown in
     * R.id.content.
     */
    private static PreferenceFragment screen(SettingsActivity settings) {
        idle();
        Fragment f = settings.getFragmentManager().findFragmentById(R.id.content);
        assertNotNull(f);
        return (PreferenceFragment) f;
    }

    /** A click on the row, as the screen's list passes it on. */
    private static void click(PreferenceFragment screen, String key) {
        // Clicks through the PreferenceScreen's own item handler rather than a ListView.
        // Non-Preference rows are skipped, and the key is matched with equals.
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            Object item = root.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                root.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Opens the list's dialog and picks the entry of value. */
    private static void choose(PreferenceFragment screen, String key, String value) {
        // The value must be one of the list's entry values. Its index in the list picks the row in
        // the dialog the click opened.
        click(screen, key);
        ListPreference pref = (ListPreference) screen.findPreference(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        idle();
    }

    /** Moves the row's seek bar one step with the keyboard, as a user can; returns its value. */
    private static int slide(PreferenceFragment screen, String key) {
        Preference pref = screen.findPreference(key);
        // The row is built anew with a throwaway parent. The bar found is the one the preference
        // binds in this getView call.
        View row = pref.getView(null, new FrameLayout(screen.getActivity()));
        SeekBar bar = findSeekBar(row);
        // One right-arrow key press moves the bar by its key increment, which the preference then
        // stores.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        return bar.getProgress();
    }

    /**
     * Searches depth-first and returns the first SeekBar found, or null if the row has none.
     */
    private static SeekBar findSeekBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** Opens the colour row's picker, sets the wheel and presses OK; returns the picked colour. */
    private static int pickColor(PreferenceFragment screen, String key, int color) {
        click(screen, key);
        // The colour row shows its picker as a dialog fragment tagged with the preference key.
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag(key);
        assertNotNull(picker);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) picker.getDialog();
        ColorPicker wheel = (ColorPicker) dialog.findViewById(R.id.color_picker);
        wheel.setColor(color);
        int picked = wheel.getColor();
        // The positive-button constant comes from DialogInterface, so it also fits the
        // support-library dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return picked;
    }
}

/*
 * Runs the app's actions under Robolectric the way a recognised gesture runs them, then checks
 * their effects through Robolectric shadows. Most tests fetch an action from the app's action
 * manager, parse a saved parameter string into it and call run. The effects checked are the next
 * started activity, wifi, bluetooth and audio state, the torch camera, global accessibility
 * actions, broadcast media key events, or log lines of the shell layer. setUp resets the static
 * state that the app's singletons carry between tests, and tearDown stops the app trackers that
 * startAppTracking starts. Work that finishes after run returns is awaited with waitFor, which
 * idles the main looper between checks.
 */
package com.privenex.rapidos.actions;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.rapidos.App;
import com.privenex.tafEventControl.EventControlApp;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.ActionEntry;
import com.privenex.tafEventControl.actions.actions.general.TorchAction;
import com.privenex.tafEventControl.actions.actions.media.SoundAction;
import com.privenex.tafEventControl.actions.util.AnchorOverlay;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.managers.RecentAppsManager;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.tafshell.helpers.ProcessHelper;
import com.privenex.tafshell.helpers.ShellManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 to J11: the actions as the app creates them (App.getActionManager().getAction, parameters
 * from the saved string as GestureRecognizer hands them on), run as a recognised gesture runs
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class RunActionJobsTest {

    /**
     * The application of the current test: run reads started activities from its shadow and
     * keyEvents reads its broadcasts.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test's application: start from this one
        App.getActionManager().release();
        // Clearing the overlay and the mute and torch flags makes each toggle's first run in a
        // test flip from the same starting state.
        ReflectionHelpers.setStaticField(AnchorOverlay.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SoundAction.class, "sIsMuted", false);
        ReflectionHelpers.setStaticField(TorchAction.class, "sIsLightOn", false);
        // Unbinds a service left connected by an earlier test, so the system actions start with no
        // connected service.
        if (MainAccessibilityService.i() != null) MainAccessibilityService.i().onUnbind(new Intent());
        // An empty running app means killApp's first run in
        // killAppSendsTheRunningAppToTheRootShell finds no app to send.
        ReflectionHelpers.setField(RunningAppsManager.i(), "mCurrentRunningApp", "");
        // reachedTheShell scans every logged line, so lines logged by earlier tests must not
        // remain.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        if (MainAccessibilityService.i() != null) MainAccessibilityService.i().onUnbind(new Intent());
        // The app-tracking managers are singletons, so they are stopped here whether or not the
        // test started them through startAppTracking.
        RecentAppsManager.i().stop();
        RunningAppsManager.i().stop();
    }

    /**
     * Builds an action as the app does: the id is looked up in the action manager and the saved
     * parameter string is parsed into it. Actions without parameters get an empty string.
     */
    private Action action(String id, String params) {
        Action action = App.getActionManager().getAction(id);
        action.paramsFromString(params);
        return action;
    }

    /**
     * Returns the next activity started on the application, or null when the action started none.
     * Each call takes one intent off the shadow's queue, so an intent left unchecked would be
     * returned by the next call.
     */
    private Intent run(String id, String params) {
        action(id, params).run();
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Registers the activity pkg + ".Main" with the shadow package manager, with a filter for the
     * given action and category plus CATEGORY_DEFAULT, so implicit intents and launch lookups for
     * the package resolve to it. A second call for the same package does not add the activity
     * twice.
     */
    private static ComponentName installApp(String pkg, String action, String category) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** J7: each launch action starts its intent with the stored parameter. */
    @Test
    public void launchActionsStartTheirIntentWithTheStoredParameter() throws Exception {
        ComponentName app = installApp("com.example.notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // A shortcut parameter holds an intent serialised with toUri(0); its quotes are escaped in
        // the table so that it fits inside the JSON string.
        String shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:1,2")).toUri(0);
        // id, saved parameters, expected action, data, component
        Object[][] table = {
                {"shortcut", "{\"paramUri\":\"" + shortcut.replace("\"", "\\\"") + "\",\"paramName\":\"Map\",\"paramIcon\":\"7\",\"paramPackage\":\"com.example.maps\"}",
                        Intent.ACTION_VIEW, "geo:1,2", null},
                {"openUrl", "{\"paramUrl\":\"example.com/a\"}", Intent.ACTION_VIEW, "http://example.com/a", null},
                {"openUrl", "{\"paramUrl\":\"https://example.com\"}", Intent.ACTION_VIEW, "https://example.com", null},
                {"launchApp", "{\"paramPackage\":\"com.example.notes\"}", Intent.ACTION_MAIN, null, app},
                {"contacts", "", Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI.toString(), null},
                {"phoneCall", "{\"paramNumber\":\"5551234\"}", Intent.ACTION_CALL, "tel:5551234", null},
                {"newSms", "{\"paramNumber\":\"5559876\"}", Intent.ACTION_VIEW, "sms:5559876", null},
                {"newEmail", "{\"paramAddress\":\"a@example.com\"}", Intent.ACTION_CHOOSER, null, null},
                {"camera", "", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null, null},
                {"gallery", "", Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), null},
                {"settings", "", Settings.ACTION_SETTINGS, null, null},
        };
        for (Object[] row : table) {
            Intent started = run((String) row[0], (String) row[1]);
            // Labels each assertion with the id and parameters, so a failing row can be told
            // apart.
            String what = row[0] + " " + row[1];
            assertEquals(what, row[2], started.getAction());
            assertEquals(what, row[3], started.getDataString());
            if (row[4] != null) assertEquals(what, row[4], started.getComponent());
            // FLAG_ACTIVITY_NEW_TASK is required of every row, since Android needs it to start an
            // activity from a context that is not an activity.
            assertTrue(what, (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // newEmail starts a chooser whose EXTRA_INTENT holds the SENDTO mailto intent, so the
        // action is run again to check the wrapped intent.
        Intent email = run("newEmail", "{\"paramAddress\":\"a@example.com\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:a@example.com", email.getDataString());
        assertEquals("a@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // no parameter chosen, or no app to answer: nothing starts
        for (String id : new String[] {"shortcut", "openUrl", "launchApp", "phoneCall", "voiceSearch"}) {
            assertNull(id, run(id, ""));
        }
        // Once an app answers ACTION_WEB_SEARCH, voiceSearch starts it with the web-search
        // language model, where a moment earlier it started nothing.
        installApp("com.example.voice", RecognizerIntent.ACTION_WEB_SEARCH, Intent.CATEGORY_DEFAULT);
        Intent voice = run("voiceSearch", "");
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, voice.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    }

    /** The device has a torch: Robolectric's camera offers only auto/on/off. */
    @Implements(Camera.Parameters.class)
    public static class TorchCameraParameters {
        @Implementation
        protected List<String> getSupportedFlashModes() {
            // Replaces the default flash modes with off and torch. Only tests that name this class
            // in @Config get it.
            return Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    /** J8: each toggle flips its device state and flips it back; the service stop undoes torch and mute. */
    @Test
    @Config(shadows = TorchCameraParameters.class)
    public void togglesFlipTheDeviceStateAndBack() throws Exception {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // the server shows the anchor overlay when it starts
        AnchorOverlay anchor = EventControlApp.getAnchorOverlay();
        anchor.showOnUI();
        // Idling the main looper runs any work queued by showOnUI before the toggles start.
        shadowOf(Looper.getMainLooper()).idle();

        // Wifi and bluetooth are compared with their starting values rather than fixed ones, so
        // the checks hold whichever state the shadows start in.
        boolean wifiBefore = wifi.isWifiEnabled();
        boolean bluetoothBefore = bluetooth.isEnabled();
        // Pass 1 expects every state flipped and pass 2 expects it back. For example, wifi off
        // before gives on after i = 1 (true != false) and off after i = 2 (false != false).
        for (int i = 1; i <= 2; i++) {
            boolean flipped = i == 1;
            action("wifi", "").run();
            assertEquals(flipped != wifiBefore, wifi.isWifiEnabled());
            action("bluetooth", "").run();
            assertEquals(flipped != bluetoothBefore, bluetooth.isEnabled());
            action("sound", "").run();
            // The first sound run sets the ringer to silent and mutes the music stream; the second
            // sets it back to normal and unmutes the stream.
            assertEquals(flipped ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
            assertEquals(flipped, audio.isStreamMute(AudioManager.STREAM_MUSIC));
            action("fullscreen", "").run();
            // The overlay's fullscreen state is read only after the main looper has run any work
            // the action queued.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(flipped, anchor.isFullscreen());
            assertEquals(flipped, (anchor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            action("torch", "").run();
            // The camera is read from TorchAction's static field after each run. On the off pass
            // its release is polled for, since it may complete after run returns.
            Camera cam = ReflectionHelpers.getStaticField(TorchAction.class, "sCam");
            if (flipped) {
                assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
                assertTrue(shadowOf(cam).isPreviewing());
            } else {
                waitFor(() -> shadowOf(cam).isReleased());
            }
        }

        // torch on and sound muted, then the service stops: ActionManager.release undoes both
        action("torch", "").run();
        action("sound", "").run();
        // This is the camera opened by the new torch run, not the one released in the loop.
        Camera cam = ReflectionHelpers.getStaticField(TorchAction.class, "sCam");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // release stands in for the service stopping: the camera must be released, the ringer back
        // to normal and the music stream unmuted.
        App.getActionManager().release();
        waitFor(() -> shadowOf(cam).isReleased());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        action("sound", "").run();   // the first run after the restart mutes again
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Hides the overlay shown at the start, so it does not stay on into later tests.
        anchor.hide();
    }

    /** J8 on a camera without a torch mode: the light stays off and the opened camera is handed back. */
    @Test
    public void torchWithoutTorchModeReleasesTheCamera() throws Exception {
        // Without TorchCameraParameters the flash modes offer no torch, so run must leave
        // sIsLightOn false and still release the camera it opened.
        action("torch", "").run();
        Camera cam = ReflectionHelpers.getStaticField(TorchAction.class, "sCam");
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(TorchAction.class, "sIsLightOn"));
        waitFor(() -> shadowOf(cam).isReleased());
    }

    /** J9: global actions go through the connected accessibility service; nothing while it is off; home by intent. */
    @Test
    public void systemActionsGoThroughTheAccessibilityService() {
        // The service is created but not connected, so the five actions run here must perform no
        // global action.
        MainAccessibilityService service = Robolectric.buildService(MainAccessibilityService.class).create().get();
        String[] ids = {"back", "recentApps", "notificationPanel", "quickSettings", "powerPanel"};
        for (String id : ids) action(id, "").run();
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        // Once connected, each id performs exactly one global action, in the order of ids.
        service.onServiceConnected();
        for (String id : ids) action(id, "").run();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), shadowOf(service).getGlobalActionsPerformed());

        service.onUnbind(new Intent());
        for (String id : ids) action(id, "").run();
        // After unbind the count stays at five: the third round adds nothing.
        assertEquals(ids.length, shadowOf(service).getGlobalActionsPerformed().size());

        // navHome does not use the service; it starts a home intent.
        Intent home = run("navHome", "");
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** J10: each media action broadcasts its key down, then up; previous presses twice. */
    @Test
    public void mediaActionsBroadcastKeyDownThenUp() throws Exception {
        // Columns are id, key code and number of presses. mediaPrevious presses twice, so it
        // expects four events, two of them ups.
        Object[][] table = {
                {"mediaTogglePlay", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1},
                {"mediaNext", KeyEvent.KEYCODE_MEDIA_NEXT, 1},
                {"mediaPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS, 2},
                {"mediaStop", KeyEvent.KEYCODE_MEDIA_STOP, 1},
        };
        // the selector offers them in the media category
        List<String> media = new ArrayList<>();
        // Collects the entry ids of the media category in the action manager's id tree, so each
        // table id is also checked to be offered there.
        for (Object category : App.getActionManager().getIdTree()) {
            if (((ActionEntry) category).getId().equals(ActionManager.ID_CATEGORY_MEDIA)) {
                for (Object entry : ((ActionEntry) category).getRootEntries()) media.add(((ActionEntry) entry).getId());
            }
        }
        for (Object[] row : table) {
            assertTrue(row[0].toString(), media.contains(row[0]));
            final int code = (Integer) row[1];
            final int presses = (Integer) row[2];
            action((String) row[0], "").run();
            // Key events may arrive after run returns, so the test polls for 2 * presses of them.
            // The sleep then lets any surplus events arrive before the exact count is checked.
            waitFor(() -> keyEvents(code).size() == 2 * presses);
            Thread.sleep(200);
            List<KeyEvent> events = keyEvents(code);
            assertEquals(row[0].toString(), 2 * presses, events.size());
            // Only the first event is required to be a down, and the ups are counted: one per
            // press.
            assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
            int ups = 0;
            for (KeyEvent event : events) if (event.getAction() == KeyEvent.ACTION_UP) ups++;
            assertEquals(presses, ups);
        }
    }

    /**
     * Filters every broadcast sent so far for media-button events with one key code; because of
     * this filter the rows of the media table do not count each other's events. It iterates over a
     * copy, so broadcasts sent meanwhile by background work do not disturb the loop.
     */
    private List<KeyEvent> keyEvents(int code) {
        List<KeyEvent> events = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(mApp).getBroadcastIntents())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && event != null && event.getKeyCode() == code) {
                events.add(event);
            }
        }
        return events;
    }

    /** J11: the accessibility service reports the running apps; previous / next open the neighbours. */
    @Test
    public void previousAndNextAppOpenTheNeighbours() throws Exception {
        Semaphore delivered = startAppTracking();
        MainAccessibilityService service = Robolectric.buildService(MainAccessibilityService.class).create().get();
        service.onServiceConnected();
        String[] apps = {"com.example.a", "com.example.b", "com.example.c"};
        for (String pkg : apps) {
            installApp(pkg, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
            // Each app is reported as a window state change and the test waits for the change to
            // be delivered, leaving the recent list a, b, c with c running.
            report(service, pkg, delivered);
        }

        // recent list a, b, c with c running; the ends wrap round
        assertEquals("com.example.b", run("prevApp", "").getComponent().getPackageName());
        assertEquals("com.example.a", run("prevApp", "").getComponent().getPackageName());
        assertEquals("com.example.c", run("prevApp", "").getComponent().getPackageName());
        assertEquals("com.example.a", run("nextApp", "").getComponent().getPackageName());
        assertEquals("com.example.b", run("nextApp", "").getComponent().getPackageName());
    }

    /**
     * J11 kill: the running app's name goes to the root shell ("ps" through su); with no su here the
     * task fails cleanly. No app known: nothing reaches the shell. The shell layer's sh path kills a
     * real process.
     */
    @Test
    public void killAppSendsTheRunningAppToTheRootShell() throws Exception {
        int timeout = ShellManager.SHELL_TASK_TIMEOUT;
        // The timeout is lowered to 3000 ms so the root shell attempt ends quickly; it is a static
        // field, so the finally block restores it.
        ShellManager.SHELL_TASK_TIMEOUT = 3000;
        try {
            Semaphore delivered = startAppTracking();
            MainAccessibilityService service = Robolectric.buildService(MainAccessibilityService.class).create().get();
            service.onServiceConnected();
            // No app has been reported yet (setUp emptied the running app), so nothing may reach
            // the shell.
            action("killApp", "").run();
            assertFalse(reachedTheShell());

            report(service, "com.example.victim", delivered);
            long start = System.currentTimeMillis();
            action("killApp", "").run();
            // The run must return within the shell timeout plus 2 s, which is 5000 ms here.
            assertTrue(System.currentTimeMillis() - start < ShellManager.SHELL_TASK_TIMEOUT + 2000);
            assertTrue(reachedTheShell());

            // The sh process prints its own pid and then execs sleep, so that pid becomes the
            // sleeping process. Killing it with signal 9 gives the exit value 137 (128 + 9).
            Process victim = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
            String pid = new java.io.BufferedReader(new java.io.InputStreamReader(victim.getInputStream())).readLine();
            assertTrue(ProcessHelper.shSendSig(pid, 9, false));
            assertTrue(victim.waitFor(5, TimeUnit.SECONDS));
            assertEquals(137, victim.exitValue());
            // No process has this pid, so shSendSig returns false.
            assertFalse(ProcessHelper.shSendSig("999999999", 9, false));
        } finally {
            ShellManager.SHELL_TASK_TIMEOUT = timeout;
        }
    }

    /** "ps" was handed to a root shell, or opening the root shell failed (no su). */
    private static boolean reachedTheShell() {
        // Either log line counts as reaching the shell: "ps" set up by ShellTask, or the failure
        // to open a root shell where no su exists.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (("ShellTask".equals(item.tag) && item.msg.equals("setupCommand : ps"))
                    || "Failed to get shell instance".equals(item.msg)) return true;
        }
        return false;
    }

    /** Starts the running/recent apps managers as the server does; the semaphore counts deliveries. */
    private Semaphore startAppTracking() {
        RunningAppsManager.i().start();
        RecentAppsManager.i().start(mApp);
        final Semaphore delivered = new Semaphore(0);
        // Releases one permit per running-app change, so report can wait for each delivery.
        mTracker = new RunningAppsManager.RunningAppsListener() {
            @Override
            public void onRunningAppChanged(String activeApp) {
                delivered.release();
            }
        };
        RunningAppsManager.i().addListener(mTracker);
        return delivered;
    }

    /**
     * The listener registered by the latest startAppTracking call.
     */
    private RunningAppsManager.RunningAppsListener mTracker;

    private static void report(MainAccessibilityService service, String pkg, Semaphore delivered) throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        // Reporting the app that is already running gives no change, so report waits only when the
        // package differs; otherwise tryAcquire would time out after 10 s and fail.
        boolean changes = !pkg.equals(RunningAppsManager.i().getRunningApp());
        service.onAccessibilityEvent(event);
        if (changes) assertTrue(delivered.tryAcquire(10, TimeUnit.SECONDS));
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so that queued work runs. The final
     * assertion fails the test if the condition never holds.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.met());
    }
}

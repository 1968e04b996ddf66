/*
 * Drives the gesture service under Robolectric the way a user or the system would, through a
 * switch click, a notification action, a boot broadcast or a direct manager call. Each of these
 * queues started-service intents, and the Pump drains that queue into a single MainServer
 * controller. It creates the controller from the first intent and destroys it once the service has
 * stopped itself. Tests poll their conditions through the Pump, which delivers intents and idles
 * the main looper between checks, so replies from the server can arrive. Before each test the
 * app's singletons and the server's static flags are cleared by reflection and App.onCreate runs
 * again; after it the service is destroyed and the statics are cleared again.
 */
package com.privenex.rapidos.server;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.prefs.SettingsActivity;
import com.privenex.rapidos.ui.widget.WidgetOverlay;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.taflib.helpers.AsyncHelper;
import com.privenex.taflib.interfaces.CallbackListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 (service), J15 (boot), the notification's actions and the server round trip, each started the
 * way the user starts it; the started-service intents go to one MainServer, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * One Pump per test; it owns the service controller, so tearDown must end it or the service's
     * state reaches the next test.
     */
    private Pump mPump;

    @Before
    public void setUp() throws Exception {
        mPump = new Pump();
        // freshApp clears the statics before App.onCreate, so the app builds new singletons
        // instead of reusing those left by an earlier test.
        Pump.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when an assertion failed mid-test, so a half-started service is still
        // destroyed.
        mPump.end();
    }

    /** J5: the switch starts the service and follows the state the server reports; off stops it. */
    @Test
    public void theSwitchStartsTheServiceAndFollowsItsState() throws Exception {
        // setup() takes the activity through create, start and resume, so the switch exists and
        // its listeners are attached before it is clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SwitchCompat sw = (SwitchCompat) activity.findViewById(R.id.sc_start);
        // With the statics reset the server reports not started, so the switch must open
        // unchecked.
        assertFalse(sw.isChecked());

        // The click only queues a started-service intent; nothing reaches the service until the
        // Pump delivers it inside waitFor.
        sw.performClick();
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return App.getServerManager().isStarted(); }
        }));
        assertTrue(sw.isChecked());
        assertTrue(GestureLibrary.i().isLoaded());
        Notification n = shadowOf(mPump.server()).getLastForegroundNotification();
        // The count covers Widget, Settings and Exit, which the tests look up by title with
        // action().
        assertEquals(3, n.actions.length);

        // stopped from the notification's Exit: the switch follows
        action(n, R.string.notif_exit).send();
        // Waits for both the switch and the static running flag, since the switch following the
        // state and the service ending are separate effects.
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !sw.isChecked() && !BaseServer.isServiceRunning; }
        }));

        sw.performClick();
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return App.getServerManager().isStarted(); }
        }));
        // Kept before stopping because, once the service stops itself, the next deliver destroys
        // the controller and server() returns null.
        MainServer server = mPump.server();
        sw.performClick();
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !App.getServerManager().isStarted() && !BaseServer.isServiceRunning; }
        }));
        assertFalse(sw.isChecked());
        // Checked on the saved instance for that reason: the Pump's controller may already be
        // gone.
        assertTrue(shadowOf(server).isForegroundStopped());
        assertFalse(GestureLibrary.i().isLoaded());
    }

    /** The ongoing notification's Widget and Settings actions, as the user taps them. */
    @Test
    public void notificationActionsShowTheWidgetAndOpenSettings() throws Exception {
        // With auto show off, the widget can only appear through the notification action, so the
        // later isShowing check tests that action.
        App.getActivationPrefHelper().setAutoShowWidget(false);
        // No callback is needed; the test observes the result through isStarted.
        App.getServerManager().startAsync(null);
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return App.getServerManager().isStarted(); }
        }));
        Notification n = shadowOf(mPump.server()).getLastForegroundNotification();
        assertFalse(WidgetOverlay.i().isShowing());

        action(n, R.string.notif_widget).send();
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return WidgetOverlay.i().isShowing(); }
        }));

        action(n, R.string.notif_settings).send();
        // A one-element array lets the anonymous Callable hand back the intent it polled, since a
        // captured local must be effectively final; getNextStartedActivity removes the intent from
        // the queue, so it is read once.
        final Intent[] started = new Intent[1];
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; }
        }));
        assertEquals(SettingsActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /** J15: after boot the service is loaded, and started only when autostart is on. */
    @Test
    public void bootLoadsTheServiceAndStartsItWhenAutostartIsOn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Autostart off first, so this boot must only load the service (ACTION_LOAD among the
        // delivered actions) and not start it.
        App.getGeneralPrefHelper().setAutostartServerOnBoot(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return mPump.delivered().contains(BaseServer.ACTION_LOAD); }
        }));
        // Keeps delivering for a second after the load, so a start that arrived late would make
        // the next assertion fail.
        mPump.settle(1000);
        assertTrue(BaseServer.isServiceRunning);
        assertFalse(App.getServerManager().isStarted());

        // The second boot reuses the same Pump, so intents go to the service already created by
        // the first boot.
        App.getGeneralPrefHelper().setAutostartServerOnBoot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(mPump.waitFor(new Callable<Boolean>() {
            public Boolean call() { return App.getServerManager().isStarted(); }
        }));
        assertTrue(GestureLibrary.i().isLoaded());
        assertNotNull(shadowOf(mPump.server()).getLastForegroundNotification());
    }

    /** A query the service never answers reports failure to its caller, once. */
    @Test
    public void aServerRoundTripThatGetsNoReplyReportsFailureOnce() throws Exception {
        // A thread-safe list, so an addition from whatever thread runs the callback is seen by the
        // final assertion.
        final List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
        CallbackListener callback = new CallbackListener() {
            @Override
            public void onFinish(boolean success, Object data) {
                results.add(success);
            }
        };
        // No Pump delivery in this test: the activate intent stays queued and the server never
        // replies.
        App.getServerManager().activateAsync(callback);
        // Waits past the slow timeout with a 2 s margin, idling the looper so the timeout can
        // report; the exact single-element check below fails on a second report as well as on
        // none.
        long end = System.currentTimeMillis() + AsyncHelper.TIMEOUT_SLOW + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(false), results);
        // The undelivered intent is still at the head of the queue, showing the query was sent.
        assertEquals(BaseServer.ACTION_ACTIVATE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertNotNull(callback); // the manager holds it weakly: kept until here
    }

    /**
     * Matches by the displayed title from the string resource; contentEquals is used because an
     * action's title is a CharSequence.
     */
    private static PendingIntent action(Notification n, int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no notification action " + title);
    }

    /**
     * Takes each started-service intent and hands it to one MainServer, as Android would.
     */
    public static class Pump {
        /**
         * Null before the first intent, after the service stopped itself, and after end().
         */
        ServiceController<MainServer> mController;
        /**
         * Never reset, so start ids keep increasing across controllers recreated within one test.
         */
        int mStartId;
        /**
         * Actions of every delivered intent in delivery order, for tests that check what was sent,
         * such as the boot test.
         */
        final List<String> mDelivered = new CopyOnWriteArrayList<String>();

        public List<String> delivered() {
            return mDelivered;
        }

        public MainServer server() {
            return mController == null ? null : mController.get();
        }

        public void deliver() {
            Application app = RuntimeEnvironment.getApplication();
            // Android ends a service that stopped itself
            if (mController != null && shadowOf(mController.get()).isStoppedBySelf()) {
                mController.destroy();
                mController = null;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only create() here: onStartCommand is called below for every intent, the first
                // included, so startCommand would deliver it twice.
                if (mController == null) mController = Robolectric.buildService(MainServer.class, intent).create();
                mDelivered.add(intent.getAction());
                mController.get().onStartCommand(intent, 0, ++mStartId);
            }
        }

        /**
         * Returns false after 10 s instead of failing, so callers wrap it in assertTrue; idling
         * after deliver runs the work the delivered intents posted before the condition is
         * checked.
         */
        public boolean waitFor(Callable<Boolean> condition) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return true;
                Thread.sleep(10);
            }
            return false;
        }

        /** Lets the service's threads run for a while, delivering what they send. */
        public void settle(long ms) throws Exception {
            // Unlike waitFor, it has no early exit and always runs for the whole time given.
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }

        /** Ends the service as Android would, so nothing of it reaches the next test. */
        public void end() throws Exception {
            // Destroying runs onDestroy; idling before resetStatics lets work posted during it run
            // while this test's singletons still exist.
            if (mController != null) mController.destroy();
            mController = null;
            shadowOf(Looper.getMainLooper()).idle();
            resetStatics();
        }

        /** The app's singletons outlive a test in Robolectric's sandbox: drop them and start the app again. */
        public static void freshApp() throws Exception {
            // Statics first, then onCreate, so the app builds new singletons on the same
            // Application object.
            resetStatics();
            ((App) RuntimeEnvironment.getApplication()).onCreate();
        }

        /**
         * Each listed class must declare a static sInstance field, otherwise getDeclaredField
         * throws and the calling setup or teardown fails.
         */
        public static void resetStatics() throws Exception {
            String[] singletons = {"com.privenex.rapidos.server.ServerManager",
                    "com.privenex.rapidos.gesture.GestureLibrary",
                    "com.privenex.rapidos.gesture.GesturePadOverlay",
                    "com.privenex.rapidos.ui.widget.WidgetOverlay",
                    "com.privenex.rapidos.actions.ActionManager",
                    "com.privenex.rapidos.db.DbHelper",
                    "com.privenex.rapidos.prefs.AppPrefHelper",
                    "com.privenex.rapidos.prefs.GeneralPrefHelper",
                    "com.privenex.rapidos.prefs.ActivationPrefHelper",
                    "com.privenex.rapidos.prefs.ActionsPrefHelper",
                    "com.privenex.rapidos.prefs.UiPrefHelper",
                    "com.privenex.rapidos.prefs.GesturePrefHelper",
                    "com.privenex.tafEventControl.ui.Feedback.ActionFeedbackOverlay",
                    "com.privenex.tafEventControl.actions.util.AnchorOverlay"};
            // Class.forName loads each class by name, so classes not yet used by the test are
            // loaded here as well.
            for (String name : singletons) setStatic(Class.forName(name), "sInstance", null);
            setStatic(BaseServer.class, "isServiceRunning", false);
            setStatic(BaseServer.class, "sIsStarted", false);
            setStatic(BaseServer.class, "sIsActivated", false);
        }

        private static void setStatic(Class<?> cls, String field, Object value) throws Exception {
            Field f = cls.getDeclaredField(field);
            // setAccessible allows writing private fields; the null target in set() works because
            // every field written here is static.
            f.setAccessible(true);
            f.set(null, value);
        }
    }
}

package com.privenex.rapidos.server;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.privenex.rapidos.App;
import com.privenex.tafEventControl.server.BaseServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the J16 widget, J17 hotspot and J18 proximity tests: a fresh app state, the gesture
 * service started as its ACTION_START intent starts it, the service intents the app sends handed
 * to it as the system would, and the overlay windows on screen.
 */
public class ActivationJobsSupport {

    public interface Condition { boolean met(); }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Singletons and server flags outlive a test in this JVM: drop them, then load the defaults. */
    public static void resetAppState() throws Exception {
        ServiceJobsTest.Pump.resetStatics();
        App.loadDefaultPrefs();
    }

    public static ServiceController<MainServer> startServer() {
        Intent start = new Intent(app(), MainServer.class).setAction(BaseServer.ACTION_START);
        final ServiceController<MainServer> server = Robolectric.buildService(MainServer.class, start).create().startCommand(0, 1);
        waitFor(new Condition() { public boolean met() { return server.get().isStarted(); } });
        return server;
    }

    /** Sends an action to the running service as its notification or the app would. */
    public static void send(MainServer server, String action) {
        server.onStartCommand(new Intent(app(), MainServer.class).setAction(action), 0, 2);
    }

    /** Hands each service intent the app started to the service, up to the one with this action. */
    public static Intent deliverStartedServicesUntil(MainServer server, String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                idleAndSleep();
                continue;
            }
            server.onStartCommand(next, 0, 3);
            if (action.equals(next.getAction())) return next;
        }
        fail("no service intent " + action);
        return null;
    }

    public static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idleAndSleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleAndSleep() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The overlay window on screen that holds a child of this class, or null. */
    public static ViewGroup windowHolding(Class<?> childClass) {
        for (View v : windows()) {
            if (!(v instanceof ViewGroup)) continue;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                if (childClass.isInstance(g.getChildAt(i))) return g;
        }
        return null;
    }

    public static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    public static void touch(View v, int action, float x, float y) {
        MotionEvent me = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(me);
        me.recycle();
    }
}

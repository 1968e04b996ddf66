package com.privenex.rapidos.ui.widget;

import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.gesture.GesturePadView;
import com.privenex.rapidos.server.MainServer;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.taflib.helpers.DisplayHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.privenex.rapidos.server.ActivationJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: the floating widget shown with the gesture service pins to a screen edge, drags, activates
 * the service when dragged off its edge, and keeps its place when hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    private ServiceController<MainServer> mServer;

    @Before
    public void setUp() throws Exception {
        resetAppState();
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.destroy();
    }

    @Test
    public void widgetPinsUnpinActivatesAndKeepsItsPlace() {
        mServer = startServer();
        final MainServer server = mServer.get();

        // The service shows the widget (auto show is on by default), pinned to the nearer edge.
        ViewGroup widget = windowHolding(ImageView.class);
        assertNotNull(widget);
        View right = widget.getChildAt(1);
        View left = widget.getChildAt(2);
        int width = DisplayHelper.getScreenSize(App.getContext()).width;
        assertEquals(View.VISIBLE, right.getVisibility());
        int y = params(widget).y;

        // Dragged off its edge it unpins and asks the service to activate; dropped near the left
        // edge it pins there.
        touch(right, MotionEvent.ACTION_DOWN, width - 5, y);
        touch(right, MotionEvent.ACTION_MOVE, width - 100, y);
        assertEquals(View.GONE, right.getVisibility());
        touch(right, MotionEvent.ACTION_MOVE, 5, y);
        touch(right, MotionEvent.ACTION_UP, 5, y);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(0, params(widget).x);

        deliverStartedServicesUntil(server, BaseServer.ACTION_ACTIVATE);
        waitFor(server::isActivated);
        assertNotNull(windowHolding(GesturePadView.class));

        // Deactivating hides the pad; stopping hides the widget, which keeps its place.
        send(server, BaseServer.ACTION_DEACTIVATE);
        waitFor(() -> !server.isActivated() && windowHolding(GesturePadView.class) == null);
        send(server, BaseServer.ACTION_STOP);
        waitFor(() -> !server.isStarted() && windowHolding(ImageView.class) == null);
        assertEquals(new Point(0, y), App.getUiPrefHelper().getWidgetPos());

        mServer.destroy();
        mServer = startServer();
        widget = windowHolding(ImageView.class);
        assertEquals(0, params(widget).x);
        assertEquals(y, params(widget).y);
        assertEquals(View.VISIBLE, widget.getChildAt(2).getVisibility());
    }

    /**
     * Dragged from its edge onto the remove target, the widget goes away and keeps its place; the
     * notification's Widget action brings it back there.
     */
    @Test
    public void removeTargetHidesAndWidgetActionShowsAgain() {
        mServer = startServer();
        ViewGroup widget = windowHolding(ImageView.class);
        View right = widget.getChildAt(1);
        int width = DisplayHelper.getScreenSize(App.getContext()).width;
        int y = params(widget).y;
        touch(right, MotionEvent.ACTION_DOWN, width - 5, y);
        touch(right, MotionEvent.ACTION_MOVE, width / 2, y);
        shadowOf(Looper.getMainLooper()).idle(); // lays out the remove target shown by the drag
        View target = null;
        for (View v : windows())
            if (v.getClass().getName().endsWith("CancelOverlay$TargetView")) target = v;
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        int cx = loc[0] + target.getWidth() / 2;
        int cy = loc[1] + target.getHeight() / 2;
        touch(right, MotionEvent.ACTION_MOVE, cx, cy);
        Point dropped = new Point(params(widget).x, params(widget).y);
        touch(right, MotionEvent.ACTION_UP, cx, cy);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(windowHolding(ImageView.class));
        assertEquals(dropped, App.getUiPrefHelper().getWidgetPos());

        send(mServer.get(), BaseServer.ACTION_SHOW_WIDGET);
        waitFor(() -> windowHolding(ImageView.class) != null);
        assertEquals(dropped.y, params(windowHolding(ImageView.class)).y);
    }
}

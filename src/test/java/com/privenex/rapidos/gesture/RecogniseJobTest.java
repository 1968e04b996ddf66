/*
 * Robolectric test that starts the gesture server and activates it so the pad overlay shows. It
 * then dispatches touch events that draw a stroke on the pad and checks which activity the bound
 * action started and what the feedback overlay shows. ServiceJobsTest.Pump resets the app in
 * setUp, is polled by waitFor for conditions that are set on other threads, and is ended in
 * tearDown. Rows are written straight to the gesture table as parsed strokes. Activation must
 * follow the server's report that it has started, and a new activation is needed after an action
 * has deactivated the pad. Private overlay fields are read by reflection to reach the pad and
 * feedback views.
 */
package com.privenex.rapidos.gesture;

import android.app.Application;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.server.ServiceJobsTest;
import com.privenex.tafEventControl.actions.actions.general.OpenUrlAction;
import com.privenex.tafEventControl.actions.actions.nav.NavHomeAction;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.tafEventControl.ui.Feedback.ActionFeedbackOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the service is activated, a gesture is drawn on the pad, the bound action runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecogniseJobTest {

    /**
     * Created after freshApp() in setUp and ended in tearDown; apart from that, the test only
     * calls waitFor, delivered and settle on it.
     */
    private ServiceJobsTest.Pump mPump;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        ServiceJobsTest.Pump.freshApp();
        mApp = RuntimeEnvironment.getApplication();
        mPump = new ServiceJobsTest.Pump();
    }

    @After
    public void tearDown() throws Exception {
        mPump.end();
    }

    @Test
    public void eachStoredGestureDrawnAgainRunsItsOwnActionAndAScribbleRunsNone() throws Exception {
        // Kept so that this row can be disabled at the end of the test.
        GestureEntity vee = store(vee(140, 300), OpenUrlAction.ID, "{\"paramUrl\":\"example.com\"}");
        // Empty parameters; the home action is expected to run with none.
        store(circle(0, 0, 90, 90), NavHomeAction.ID, "");
        startAndActivate();

        // The same V with its bottom moved 10 right and 30 down from the stored (140,300).
        draw(vee(150, 330));
        Intent run = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, run.getAction());
        assertEquals("http://example.com", run.getDataString());
        assertEquals("example.com", feedbackTitle());
        // Running the action takes the pad down and deactivates the server, so the next drawing
        // needs activate().
        waitForDeactivated();

        activate();
        // Centre (180,230) with radii 100 by 80, against the stored circle's centre (160,220) and
        // radius 90.
        draw(circle(20, 10, 100, 80));
        run = waitForStartedActivity();
        assertTrue(run.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(App.getActionManager().getAction(NavHomeAction.ID).getTitle(), feedbackTitle());

        activate();
        // The third gesture the server processes in this test, so drawAndExpectNothing waits for a
        // count of 3.
        drawAndExpectNothing(zigzag(), 3);

        // the same V once its gesture is disabled
        vee.setEnabled(false);
        // Only the stored row changes. The pad is still showing after the zigzag, so no activate()
        // comes before the fourth drawing.
        App.getGestureDB().update(vee);
        drawAndExpectNothing(vee(150, 330), 4);
    }

    /** Back, a tap on the pad and the cancel target each deactivate. */
    @Test
    public void backATapOrTheCancelTargetDeactivates() throws Exception {
        startAndActivate();
        View root = padView().getRootView();
        // A down and an up of the back key at the overlay's root view, as a press of the back
        // button sends them.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitForDeactivated();

        activate();
        View pad = padView().findViewById(R.id.gesture_pad);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with no move between: a tap.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitForDeactivated();

        activate();
        // The cancel overlay and its view are private; mView is looked up on the declared type of
        // the overlay field.
        Field f = GesturePadView.class.getDeclaredField("mCancelOverlay");
        f.setAccessible(true);
        Field v = f.getType().getDeclaredField("mView");
        v.setAccessible(true);
        ((View) v.get(f.get(padView()))).performClick();
        waitForDeactivated();
    }

    // ---- the user's steps

    private void drawAndExpectNothing(List<PointF> points, final int nth) throws Exception {
        draw(points);
        // Waits until this drawing is the nth ACTION_PROCESS_GESTURE delivered, so the checks
        // below follow the server's handling of it and do not run ahead of it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return count(mPump.delivered(), BaseServer.ACTION_PROCESS_GESTURE) == nth; }
        });
        // Gives a late result up to a second to appear before asserting that none came.
        mPump.settle(1000);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(GesturePadOverlay.i().isShowing());
        assertTrue(App.getServerManager().isActivated());
    }

    private void waitForDeactivated() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !GesturePadOverlay.i().isShowing() && !App.getServerManager().isActivated(); }
        });
    }

    private void startAndActivate() throws Exception {
        // Activation is only tried once the server reports that it has started.
        App.getServerManager().startAsync(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return App.getServerManager().isStarted(); }
        });
        activate();
    }

    /** As the floating widget does when unpinned. */
    private void activate() throws Exception {
        App.getServerManager().activateAsync(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return GesturePadOverlay.i().isShowing() && App.getServerManager().isActivated(); }
        });
    }

    private void draw(List<PointF> points) throws Exception {
        View pad = padView().findViewById(R.id.gesture_pad);
        // All events share the down time t. Moves are 10 ms apart, and the up repeats the last
        // point.
        long t = SystemClock.uptimeMillis();
        PointF p = points.get(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        for (int i = 1; i < points.size(); i++) {
            p = points.get(i);
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, p.x, p.y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + points.size() * 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Moves the main looper's clock by a second so that delayed work queued after the stroke
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private GesturePadView padView() throws Exception {
        Field f = GesturePadOverlay.class.getDeclaredField("mPadView");
        f.setAccessible(true);
        return (GesturePadView) f.get(GesturePadOverlay.i());
    }

    private String feedbackTitle() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ActionFeedbackOverlay.i().isShown(); }
        });
        Field f = ActionFeedbackOverlay.class.getDeclaredField("mActionFeedbackView");
        f.setAccessible(true);
        View view = (View) f.get(ActionFeedbackOverlay.i());
        assertNotNull(((ImageView) view.findViewById(R.id.icon)).getDrawable());
        return ((TextView) view.findViewById(R.id.title)).getText().toString();
    }

    private Intent waitForStartedActivity() throws Exception {
        // A one-slot array, because the anonymous callable cannot assign a local variable.
        // getNextStartedActivity removes the intent it returns, so the intent seen by the
        // successful poll is kept here.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return (found[0] = shadowOf(mApp).getNextStartedActivity()) != null; }
        });
        return found[0];
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(mPump.waitFor(condition));
    }

    private static int count(List<String> list, String value) {
        int n = 0;
        // A null entry in the list is never counted, since value.equals(null) is false.
        for (String s : list) if (value.equals(s)) n++;
        return n;
    }

    // ---- the gestures

    private static GestureEntity store(List<PointF> points, String actionId, String params) {
        // Builds the stored text from PointF strokes through GestureParser, not from an android
        // Gesture; every row stored here is enabled.
        StrokeGesture gesture = new StrokeGesture();
        gesture.add(new Stroke(points));
        GestureEntity entity = new GestureEntity();
        entity.setStrokeGesture(GestureParser.unparseGesture(gesture));
        entity.setActionId(actionId);
        entity.setActionParams(params);
        entity.setEnabled(true);
        App.getGestureDB().add(entity);
        return entity;
    }

    private static List<PointF> vee(float bottomX, float bottomY) {
        // With dx = dy = 0 and s = 1, the corners are used as given: two segments of 10 samples
        // each plus the end point make 21 points.
        return path(0, 0, 1, new float[][]{{40, 80}, {bottomX, bottomY}, {240, 80}});
    }

    private static List<PointF> zigzag() {
        return path(0, 0, 1, new float[][]{{20, 200}, {60, 120}, {100, 200}, {140, 120}, {180, 200}, {220, 120}, {260, 200}, {300, 120}});
    }

    private static List<PointF> circle(float dx, float dy, float rx, float ry) {
        List<PointF> points = new ArrayList<PointF>();
        // 41 points: i = 0 and i = 40 both land at angle 0, so the outline closes. The centre is
        // (160 + dx, 220 + dy).
        for (int i = 0; i <= 40; i++) {
            double a = 2 * Math.PI * i / 40;
            points.add(new PointF(dx + 160 + rx * (float) Math.cos(a), dy + 220 + ry * (float) Math.sin(a)));
        }
        return points;
    }

    private static List<PointF> path(float dx, float dy, float s, float[][] corners) {
        List<PointF> points = new ArrayList<PointF>();
        // Each segment contributes its start and nine points i/10 of the way along it; the last
        // corner is added once, after the loop. For vee(140,300), i = 5 on the first segment gives
        // (90,190).
        for (int c = 0; c + 1 < corners.length; c++) {
            for (int i = 0; i < 10; i++) {
                float x = corners[c][0] + (corners[c + 1][0] - corners[c][0]) * i / 10f;
                float y = corners[c][1] + (corners[c + 1][1] - corners[c][1]) * i / 10f;
                points.add(new PointF(dx + s * x, dy + s * y));
            }
        }
        float[] last = corners[corners.length - 1];
        points.add(new PointF(dx + s * last[0], dy + s * last[1]));
        return points;
    }
}

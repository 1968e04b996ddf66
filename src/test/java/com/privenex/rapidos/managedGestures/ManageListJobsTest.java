/*
 * Robolectric tests that fill the gesture table, start MainActivity and act on its DynamicListView
 * with synthesised touch events: long presses for the row context menu, vertical drags from the
 * row icon, sideways swipes, and the add-button flow. After each action they compare the adapter's
 * action ids with the database's weighted order, read single rows, scan a row thumbnail's pixels,
 * or check the dialogs shown for the free version's gesture limit. Rows arrive asynchronously, so
 * waitFor polls a condition while idling the main looper, and the list field is fetched again
 * whenever the view may have changed. setUp clears shared statics, and tearDown destroys the
 * activity.
 */
package com.privenex.rapidos.managedGestures;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import billing.BillingStandIn;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nineoldandroids.animation.ValueAnimator;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.GestureDB;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.pro.ProConfig;
import com.privenex.tafEventControl.ruic.listDialog.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: the gesture list's long-press menu, drag to reorder and swipe to delete with undo, and the
 * free version's gesture limit, driven through the list as the user touches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageListJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Fetched again in waitForRows and after create(), so the helpers act on the list view that is
     * currently in the activity.
     */
    private DynamicListView list;

    @Before
    public void setUp() throws Exception {
        // The app's and the libraries' statics outlive a test: start from an empty table, a fresh
        // event bus, an unloaded library and no stale animations (they would freeze the swipes).
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        App.getDbHelper().getWritableDatabase().delete(GestureDB.TABLE_NAME, null, null);
        GestureLibrary.i().release();
        ValueAnimator.clearAllAnimations();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** J4: menu disable, redraw and remove, a drag, a swipe undone and a swipe kept. */
    @Test
    public void listChangesReachTheDatabase() {
        // Five rows stored in this order, each with its own shape from store().
        start("voiceSearch", "camera", "gallery", "contacts", "settings");

        // Row 0 is voiceSearch, stored enabled, so the toggle disables it.
        contextMenu(0, R.id.action_toggleEnable);
        // Polled rather than read once, because the row's state text may change only after the
        // click has returned.
        waitFor(new Check() { public boolean ok() { return activity.getString(R.string.uiGestureList_disabled_app).contentEquals(state(0)); } });
        assertFalse(row("voiceSearch").getEnabled());

        // Opens the pad for row 1, camera; the new gesture is then set directly on the pad view
        // found through the activity.
        contextMenu(1, R.id.action_draw);
        Gesture redrawn = gesture(5, 5, 6, 60, 70, 70);
        ((GestureOverlayView) activity.findViewById(R.id.gesture_pad)).setGesture(redrawn);
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();
        // Back on the list: waits for the five rows and fetches the list field again.
        waitForRows(5);
        assertEquals(StrokeGesture.createStrokeGesture(redrawn).unparse(), row("camera").getStrokeGesture());

        // voiceSearch moves from first to third place, and the two rows below it shift up.
        drag(0, 2);
        assertOrder("camera", "gallery", "voiceSearch", "contacts", "settings");

        swipe(1);
        // The undo button sits in the swiped row's place, child 1.
        list.getChildAt(1).findViewById(R.id.btn_undo).performClick();
        // Long enough for the undo's timeout, so the order is checked after the point where an
        // unrestored row would have gone.
        idleFor(5000);
        assertOrder("camera", "gallery", "voiceSearch", "contacts", "settings");

        swipe(1);
        idleFor(5000);   // the undo times out
        // gallery is gone, both from the screen and from the database.
        assertOrder("camera", "voiceSearch", "contacts", "settings");

        // Row 3 is settings; a removal from the menu is also given time before the check.
        contextMenu(3, R.id.action_remove);
        idleFor(5000);
        assertOrder("camera", "voiceSearch", "contacts");
    }

    /** Reorder rules: to the last row, upwards, and a drag after a swipe delete. */
    @Test
    public void dragsKeepTheScreenOrder() {
        start("voiceSearch", "camera", "gallery", "contacts");
        // A drag to the last row: voiceSearch ends up below contacts.
        drag(0, 3);
        assertOrder("camera", "gallery", "contacts", "voiceSearch");
        // Upwards: contacts, now at position 2, goes to the top.
        drag(2, 0);
        assertOrder("contacts", "camera", "gallery", "voiceSearch");

        swipe(1);
        idleFor(5000);
        assertOrder("contacts", "gallery", "voiceSearch");
        // After the swipe delete the list has three rows, and a drag by position still moves the
        // expected row.
        drag(0, 2);
        assertOrder("gallery", "voiceSearch", "contacts");
    }

    /** Disabling always works; enabling must pass the checks, or a message says why not. */
    @Test
    public void enablingNeedsThePassingCheck() {
        // Stored first, so it is row 0; its empty parameters fail the enable check.
        GestureEntity unset = store("openUrl", "", false);
        // The same action with a URL set, stored as row 1.
        GestureEntity ready = store("openUrl", "{\"paramUrl\":\"a.org\"}", false);
        start();

        contextMenu(0, R.id.action_toggleEnable);
        // The check's warning is shown, and the row stays disabled.
        assertEquals(activity.getString(R.string.msg_warning_actionParamsNotSet), ShadowToast.getTextOfLatestToast());
        assertFalse(App.getGestureDB().getOne(unset.getId()).getEnabled());

        contextMenu(1, R.id.action_toggleEnable);
        assertTrue(App.getGestureDB().getOne(ready.getId()).getEnabled());
    }

    /** A row's thumbnail: a wide two-stroke gesture is centred inside the padding, none of it cut off. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowThumbnailIsCentred() {
        // Two horizontal strokes 100 wide and 50 apart, so the gesture is wider than it is tall.
        Gesture wide = gesture(0, 0, 100, 0);
        wide.addStroke(gesture(0, 50, 100, 50).getStrokes().get(0));
        GestureEntity entity = store("camera", "", true);
        entity.setStrokeGesture(StrokeGesture.createStrokeGesture(wide).unparse());
        App.getGestureDB().update(entity);
        start();

        Bitmap bmp = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.iv_gestureIcon)).getDrawable()).getBitmap();
        // Starts from an inverted, empty box and grows it to the bounds of every non-transparent
        // pixel.
        int left = bmp.getWidth(), top = bmp.getHeight(), right = -1, bottom = -1;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                if (Color.alpha(bmp.getPixel(x, y)) == 0) continue;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
            }
        }
        // The drawing spans more than half of the bitmap's width.
        assertTrue(right > left + bmp.getWidth() / 2);
        // The left and right margins, and below them the top and bottom margins, differ by at most
        // 2 px; with a width of 100, a box from x 10 to 89 leaves 10 on each side.
        assertTrue(Math.abs(left - (bmp.getWidth() - 1 - right)) <= 2);
        assertTrue(Math.abs(top - (bmp.getHeight() - 1 - bottom)) <= 2);
    }

    /** The eighth gesture of a free user is refused with the upgrade dialog. */
    @Test
    public void eighthGestureOfAFreeUserIsRefused() throws Exception {
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPurchased", false);
        // The limit this test is written for: six stored rows plus one created row reach it.
        assertEquals(7, ProConfig.RESTRICTION_MAX_GESTURES);
        String[] six = {"camera", "camera", "camera", "camera", "camera", "camera"};
        start(six);
        assertFalse(App.isPro());

        // The seventh gesture is still allowed.
        create();
        assertEquals(7, App.getGestureDB().getAll().size());

        // The eighth attempt shows the upgrade dialog instead of saving.
        create();
        android.support.v7.app.AlertDialog upgrade = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.pro_proFeatureDialog_maxGesturesRestrictionMsg, 7),
                ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        // Nothing was written, and the list is still in the container.
        assertEquals(7, App.getGestureDB().getAll().size());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof ManagedGesturesFragment);

        // the billing stand-in refuses the purchase: the app stays free
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The failure message comes in a framework AlertDialog, unlike the support-library upgrade
        // dialog.
        assertEquals(activity.getString(R.string.pro_failedPurchaseMessage),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(App.isPro());
    }

    // --- helpers ---

    private interface Check {
        /**
         * A condition that waitFor polls.
         */
        boolean ok();
    }

    private void start(String... actions) {
        // Rows go into the table before the activity exists, so its first load shows them.
        for (String action : actions) store(action, "", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (DynamicListView) activity.findViewById(R.id.gesturesList);
        // Waits until the adapter holds every stored row and the list has laid out at least one of
        // them.
        waitForRows(App.getGestureDB().getAll().size());
    }

    private static GestureEntity store(String actionId, String params, boolean enabled) {
        int n = App.getGestureDB().getAll().size();
        GestureEntity entity = new GestureEntity();
        // The middle point's x is 10 times the number of rows already stored, so each row's shape
        // differs: the first is (0,0),(0,50),(100,0) and the second (0,0),(10,50),(100,0).
        entity.setStrokeGesture(StrokeGesture.createStrokeGesture(gesture(0, 0, 10 * n, 50, 100, 0)).unparse());
        entity.setActionId(actionId);
        entity.setActionParams(params);
        entity.setEnabled(enabled);
        App.getGestureDB().add(entity);
        return entity;
    }

    private static Gesture gesture(float... xy) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        for (int i = 0; i + 1 < xy.length; i += 2) points.add(new GesturePoint(xy[i], xy[i + 1], i));
        Gesture g = new Gesture();
        g.addStroke(new GestureStroke(points));
        return g;
    }

    /** The add button, a drawn gesture, accept, then General and Voice search in the selector. */
    private void create() {
        activity.findViewById(R.id.fab).performClick();
        idle();
        ((GestureOverlayView) activity.findViewById(R.id.gesture_pad)).setGesture(gesture(10, 10, 100, 100, 200, 50));
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();
        // The same selector clicks as in the create tests; the loop stops at the first matching
        // entry, and an id that is not found clicks nothing.
        for (String id : new String[] {"categoryGeneral", "voiceSearch"}) {
            ListView entries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                if (((Entry) entries.getAdapter().getItem(i)).getId().equals(id)) {
                    entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                    idle();
                    break;
                }
            }
        }
        // Fetched again so that later helpers act on the list view now in the activity.
        list = (DynamicListView) activity.findViewById(R.id.gesturesList);
    }

    /** A long press on the row opens its context menu (a popup at the touch); the item is clicked in it. */
    private void contextMenu(int pos, int itemId) {
        View child = list.getChildAt(pos);
        long t = SystemClock.uptimeMillis();
        // Near the right edge of the row, at its vertical middle.
        float x = list.getWidth() - 20, y = child.getTop() + child.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a simulated second lets the long-press timeout fire before the up.
        idleFor(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        // The context menu shows as a popup window whose list holds MenuItem entries.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView menu = findList(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** Drags a row by its gesture icon, the drag handle, onto another row's place. */
    private void drag(int from, int to) {
        View row = list.getChildAt(from);
        View icon = row.findViewById(R.id.iv_gestureIcon);
        float x = icon.getLeft() + icon.getWidth() / 2f;
        float y = row.getTop() + icon.getTop() + icon.getHeight() / 2f;
        // The offset covers the row distance plus half a row more in the drag's direction. With
        // 100 px rows, drag(0,2) moves 250 px down and drag(2,0) moves 250 px up.
        float dy = (to - from + (to > from ? 0.5f : -0.5f)) * row.getHeight();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of dy/20 each, idling after every move so the list can react step by step.
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * dy / 20, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets the drop animation finish before the order is read.
        idleFor(2000);
    }

    /** Swipes a row sideways off the list; its undo view takes its place. */
    private void swipe(int pos) {
        View row = list.getChildAt(pos);
        // Moves from x 100 to 400 in ten 30 px steps over 110 ms, a quick sideways stroke.
        float x = 100, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 30, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 300, y, 0));
        idleFor(500);
        // The swiped row's place now shows its undo button.
        assertTrue(list.getChildAt(pos).findViewById(R.id.btn_undo).isShown());
    }

    /** The screen's rows and the database's weight order both follow the expected actions. */
    private void assertOrder(String... actions) {
        List<String> screen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            screen.add(((GestureEntry) list.getAdapter().getItem(i)).getEntity().getActionId());
        }
        List<String> db = new ArrayList<>();
        for (Object e : App.getGestureDB().getAllWeighted()) db.add(((GestureEntity) e).getActionId());
        assertEquals(java.util.Arrays.asList(actions), screen);
        assertEquals(java.util.Arrays.asList(actions), db);
    }

    private static GestureEntity row(String actionId) {
        // Returns the first row whose action id matches, so rows that share an action cannot be
        // told apart here.
        for (Object e : App.getGestureDB().getAll()) {
            if (actionId.equals(((GestureEntity) e).getActionId())) return (GestureEntity) e;
        }
        throw new AssertionError("no row " + actionId);
    }

    private CharSequence state(int pos) {
        return ((TextView) list.getChildAt(pos).findViewById(R.id.tv_gestureState)).getText();
    }

    private void waitForRows(final int count) {
        waitFor(new Check() {
            public boolean ok() {
                list = (DynamicListView) activity.findViewById(R.id.gesturesList);
                // An empty table has no row views to wait for.
                return list.getAdapter().getCount() == count && (count == 0 || list.getChildCount() > 0);
            }
        });
    }

    /** The loader reads on a background thread: wait up to 10 s, idling the main looper. */
    private static void waitFor(Check check) {
        for (int i = 0; i < 500 && !check.ok(); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        // Checked once more after the last try, so a condition that became true on the final idle
        // still passes.
        assertTrue("timed out", check.ok());
    }

    private static ListView findList(View v) {
        // Searches depth-first in child order and returns the first ListView found, or null.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In steps, so that animations started on the way get their frames. */
    private static void idleFor(long ms) {
        // Works in 100 ms steps: 5000 ms makes 50 steps, and a length that is not a multiple of
        // 100 rounds up, so 150 gives 200.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}

/*
 * Robolectric tests that drive MainActivity by clicks to create a gesture from the list's add
 * button and to edit a stored one, then read the gesture table to check what was saved. Each test
 * starts the activity with start(). The helpers find the fragment in the main container, set a
 * gesture on the drawing pad, accept it through the menu, and click entries in the action selector
 * dialog and in the edit screen's preference list. The main looper is idled after every click, so
 * queued UI work runs before the next step. setUp clears shared static state, and tearDown takes
 * the activity down through pause, stop and destroy.
 */
package com.privenex.rapidos.edit;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.GestureDB;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.managedGestures.ManagedGesturesFragment;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.tafEventControl.services.MainAccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 (create a gesture from the list's add button) and J3 (edit a gesture from its row), from
 * MainActivity through the drawing screen, the action selector and the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateEditJobsTest {
    /**
     * The stored form of the openUrl parameters once a.org is entered in the URL dialog; the J2
     * check and the J3 fixture both use it.
     */
    private static final String URL_PARAMS = "{\"paramUrl\":\"a.org\"}";

    /**
     * Set by start() and read by tearDown, which does nothing when a test never started the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned after a recreate, since the controller then holds a new instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app's and the libraries' statics outlive a test: start from an empty table, a fresh
        // event bus, an unloaded library, the accessibility service off and no stale animations.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Clearing the private static singleton makes the next EventBus.getDefault() build a new
        // bus, so subscribers from an earlier test's activity receive no events.
        bus.set(null, null);
        // A null where clause deletes every row of the gesture table.
        App.getDbHelper().getWritableDatabase().delete(GestureDB.TABLE_NAME, null, null);
        // Released so that a test runs with the library unloaded unless it loads it itself, as the
        // two save-and-recognise tests do.
        GestureLibrary.i().release();
        // Off, so actions that need the service fail their enable check, which the J2 branch test
        // relies on.
        MainAccessibilityService.sIsEnabled = false;
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    @After
    public void tearDown() {
        // Walks the lifecycle back down so this test's activity and fragments are destroyed before
        // the next test starts.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** J2: add button, draw, accept, General then Voice search: the row is saved and enabled. */
    @Test
    public void drawnGestureIsSavedWithItsAction() {
        GestureLibrary.i().load();   // as the running service holds it
        start();
        // Three points, (10,10), (100,100) and (200,50), in one stroke; see gesture().
        Gesture drawn = gesture(10, 10, 100, 100, 200, 50);
        drawAndAccept(drawn);
        pick("categoryGeneral", "voiceSearch");

        // onlyRow() also asserts that the table holds exactly one row.
        GestureEntity saved = onlyRow();
        assertEquals("voiceSearch", saved.getActionId());
        assertTrue(saved.getEnabled());
        // The stored stroke text must equal the unparsed form of the same drawn gesture.
        assertEquals(StrokeGesture.createStrokeGesture(drawn).unparse(), saved.getStrokeGesture());
        assertTrue(current() instanceof ManagedGesturesFragment);
        // The loaded library recognises the drawing as the saved row's id, so saving also added
        // the gesture to the library.
        assertEquals(saved.getId(), GestureLibrary.i().recognize(StrokeGesture.createStrokeGesture(drawn)));
    }

    /** J2 branches: parameters first, saved on OK only; a failing enable check saves disabled and edits. */
    @Test
    public void paramsDialogFirstAndFailedCheckOpensEditScreen() {
        start();
        drawAndAccept(gesture(10, 10, 100, 100, 200, 50));
        pick("categoryGeneral", "openUrl");
        // Choosing an action that takes parameters opens the URL dialog before anything is
        // written.
        assertEquals(0, App.getGestureDB().getAll().size());
        okUrl("a.org");
        GestureEntity saved = onlyRow();
        assertEquals("openUrl", saved.getActionId());
        assertEquals(URL_PARAMS, saved.getActionParams());
        assertTrue(saved.getEnabled());

        // Clears the first row so that onlyRow() sees only the second creation; the activity stays
        // on the list.
        App.getDbHelper().getWritableDatabase().delete(GestureDB.TABLE_NAME, null, null);
        drawAndAccept(gesture(0, 0, 50, 80));
        pick("categoryNav", "back");   // needs the accessibility service, which is off
        saved = onlyRow();
        assertEquals("back", saved.getActionId());
        assertFalse(saved.getEnabled());
        // With the check failed, the edit screen opens on the disabled row instead of the list.
        assertTrue(current() instanceof EditGestureFragment);
        shadowOf(activity).clickMenuItem(R.id.action_cancel);   // the list alone comes back
        idle();
        // One child in the container means the edit screen's view was removed and only the list's
        // view remains.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_container)).getChildCount());
    }

    /** J2 through a recreation of the pad screen (a rotation): it stays in create mode and saves. */
    @Test
    public void padScreenKeepsCreateModeWhenRecreated() {
        start();
        activity.findViewById(R.id.fab).performClick();
        idle();
        // recreate() destroys the activity and builds a new one, which restores the pad fragment
        // from saved state; the field must then point at the new instance.
        activity = controller.recreate().get();
        idle();
        drawAndAccept(gesture(10, 10, 100, 100, 200, 50));
        pick("categoryGeneral", "voiceSearch");
        assertEquals("voiceSearch", onlyRow().getActionId());
    }

    /** J3: tap a row, switch off, redraw, choose Camera, accept: all saved. */
    @Test
    public void editedGestureIsSavedOnAccept() {
        GestureLibrary.i().load();   // the running service's, which the row below never entered
        // Stored enabled, so the first click on the enable preference switches it off.
        store("openUrl", URL_PARAMS, true);
        start();
        tapRow(0);
        clickPref(EditGestureHelper.KEY_ENABLE_GESTURE);
        clickPref(EditGestureHelper.KEY_CREATE_GESTURE);
        // Four points tracing three sides of a square, a different shape from the V that store()
        // writes.
        Gesture redrawn = gesture(0, 0, 0, 100, 100, 100, 100, 0);
        drawAndAccept(redrawn);
        // Accepting a redraw returns to the edit screen, not to the list.
        assertTrue(current() instanceof EditGestureFragment);
        clickPref(EditGestureHelper.KEY_SELECT_ACTION);
        pick("categoryMedia", "camera");
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();

        GestureEntity saved = onlyRow();
        // Still off from the toggle, even though a new action was chosen afterwards.
        assertFalse(saved.getEnabled());
        assertEquals(StrokeGesture.createStrokeGesture(redrawn).unparse(), saved.getStrokeGesture());
        assertEquals("camera", saved.getActionId());
        assertTrue(current() instanceof ManagedGesturesFragment);
        // The library entry follows the redrawn shape, not the shape the row was stored with.
        assertEquals(saved.getId(), GestureLibrary.i().recognize(StrokeGesture.createStrokeGesture(redrawn)));
    }

    /** J3 branches: enabling with unset parameters is refused; cancel undoes a redraw and new parameters. */
    @Test
    public void refusedEnableAndCancelRestoresTheOriginal() {
        // Empty parameters for an action that needs a URL, so the enable check can only fail.
        GestureEntity original = store("openUrl", "", false);
        start();
        tapRow(0);
        clickPref(EditGestureHelper.KEY_ENABLE_GESTURE);
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();
        // Accept is refused with this toast and the screen stays open.
        assertEquals(activity.getString(R.string.msg_warning_actionParamsNotSet), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof EditGestureFragment);
        assertFalse(onlyRow().getEnabled());

        clickPref(EditGestureHelper.KEY_CREATE_GESTURE);
        drawAndAccept(gesture(0, 0, 0, 100, 100, 100));
        assertFalse(original.getStrokeGesture().equals(onlyRow().getStrokeGesture()));   // written at once
        paramsIcon().performClick();   // the action row's end icon
        idle();
        // New parameters entered through the dialog; the cancel below has to undo these as well.
        okUrl("b.org");
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        idle();

        GestureEntity restored = onlyRow();
        assertEquals(original.getStrokeGesture(), restored.getStrokeGesture());
        // The parameters are back to the empty string, not b.org.
        assertEquals("", restored.getActionParams());
        assertFalse(restored.getEnabled());
        assertTrue(current() instanceof ManagedGesturesFragment);
    }

    // --- helpers ---

    private void start() {
        // setup() creates, starts and resumes the activity and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Writes a row directly through the database; callers store rows before start(), so the list
     * shows them on its first load.
     */
    private static GestureEntity store(String actionId, String params, boolean enabled) {
        GestureEntity entity = new GestureEntity();
        // Every row stored here gets the same V shape, (0,0) to (50,50) to (100,0).
        entity.setStrokeGesture(StrokeGesture.createStrokeGesture(gesture(0, 0, 50, 50, 100, 0)).unparse());
        entity.setActionId(actionId);
        entity.setActionParams(params);
        entity.setEnabled(enabled);
        App.getGestureDB().add(entity);
        return entity;
    }

    private static GestureEntity onlyRow() {
        List all = App.getGestureDB().getAll();
        assertEquals(1, all.size());
        return (GestureEntity) all.get(0);
    }

    static Gesture gesture(float... xy) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        // Reads x,y pairs; a trailing odd value is dropped because i + 1 must stay inside the
        // array. The timestamp is the array index, so gesture(10,10,100,100,200,50) gives points
        // at times 0, 2 and 4.
        for (int i = 0; i + 1 < xy.length; i += 2) points.add(new GesturePoint(xy[i], xy[i + 1], i));
        Gesture g = new Gesture();
        g.addStroke(new GestureStroke(points));
        return g;
    }

    /** From the list the add button opens the pad; from the edit screen the pad is already open. */
    private void drawAndAccept(Gesture g) {
        // On the list, the add button opens the pad first; on the edit screen the create
        // preference has already opened it.
        if (current() instanceof ManagedGesturesFragment) {
            activity.findViewById(R.id.fab).performClick();
            idle();
        }
        // Fails the test when neither path has put the drawing fragment in the container.
        assertTrue(current() instanceof DrawGestureFragment);
        ((GestureOverlayView) current().getView().findViewById(R.id.gesture_pad)).setGesture(g);
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();
    }

    /** Clicks the selector's entries in turn: a category, then one of its actions. */
    private static void pick(String... ids) {
        for (String id : ids) {
            // Fetched again for each id, so the action is looked for in whatever dialog the
            // category click left as the latest.
            ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            int pos = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // No break: with duplicate ids, the last matching position is used.
                if (((Entry) list.getAdapter().getItem(i)).getId().equals(id)) pos = i;
            }
            assertTrue("no entry " + id, pos >= 0);
            // The row view comes from the adapter rather than from the list's children, so the
            // click does not depend on which rows are laid out.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            idle();
        }
    }

    private static void okUrl(String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void tapRow(int pos) {
        ListView list = (ListView) activity.findViewById(R.id.gesturesList);
        // The rows arrive asynchronously, so this idles and sleeps up to 500 times, about 5 s in
        // all, until row pos has a view.
        for (int i = 0; i < 500 && list.getChildCount() <= pos; i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        // getChildAt counts laid-out children, so pos is also the adapter position only while the
        // list is scrolled to the top.
        list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
        idle();
        assertTrue(current() instanceof EditGestureFragment);
    }

    private void clickPref(String key) {
        // android.R.id.list is the ListView that a preference fragment puts its preferences in.
        ListView prefs = (ListView) current().getView().findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object item = prefs.getAdapter().getItem(i);
            // Items that are not preferences are skipped, and the first preference with the key is
            // clicked.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private View paramsIcon() {
        ListView prefs = (ListView) current().getView().findViewById(android.R.id.list);
        // Only rows that have views are searched; the first visible end icon is returned, and the
        // test expects that to be the action row's.
        for (int i = 0; i < prefs.getChildCount(); i++) {
            View icon = prefs.getChildAt(i).findViewById(com.privenex.taflib.R.id.end_icon_taflib);
            if (icon != null && icon.getVisibility() == View.VISIBLE) return icon;
        }
        throw new AssertionError("no parameters icon");
    }

    private static ListView findList(View v) {
        // Searches depth-first in child order: the first ListView found wins, and null means there
        // is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private Fragment current() {
        // Whichever fragment currently sits in the main container, looked up through the framework
        // fragment manager.
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

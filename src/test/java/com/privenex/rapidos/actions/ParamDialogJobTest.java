/*
 * Drives MainActivity under Robolectric to create one gesture for each action in the table, using
 * the same add, draw and accept steps each time, then checks what was stored and what the action
 * starts. setUp resets the app singletons and builds a new activity for each test. The helpers
 * find views by walking the newest dialog's view tree and idle the main looper after each step, so
 * dialogs and fragment changes are done before the next check. A last step gives an empty URL and
 * checks that the gesture is kept disabled and the edit screen opens.
 */
package com.privenex.rapidos.actions;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.edit.EditGestureFragment;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.ruic.listDialog.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: add button, draw, accept, pick the action in the selector, give its parameter in its dialog
 * or picker: the value is stored in the action's params, saved with the gesture (actionParams) and
 * used by run().
 */
@RunWith(RobolectricTestRunner.class)
public class ParamDialogJobTest {

    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() {
        // Setting sInstance to null makes the database helper be created again on this test's
        // application.
        mApp = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test's application: start from this one
        ReflectionHelpers.setStaticField(DbHelper.class, "sInstance", null);
        App.getActionManager().release();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void parametersAreSavedWithTheGestureAndUsedByRun() {
        // Fakes two installed apps: one with a launcher filter for launchApp's picker, and one
        // answering CREATE_SHORTCUT for the shortcut picker.
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        pm.addActivityIfNotPresent(notes);
        pm.addIntentFilterForActivity(notes, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.CreateShortcut");
        ActivityInfo mapsInfo = pm.addActivityIfNotPresent(maps);
        mapsInfo.icon = 0x7f020001;
        // Re-registering the changed info keeps the icon value on the stored activity.
        pm.addOrUpdateActivity(mapsInfo);
        pm.addIntentFilterForActivity(maps, filter(Intent.ACTION_CREATE_SHORTCUT, Intent.CATEGORY_DEFAULT));
        // The shortcut the fake maps activity returns; its toUri(0) form is the expected paramUri.
        Intent mapShortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2"));

        // category, action, what the user gives (typed text or picked entry), param, expected run
        Object[][] table = {
                {"categoryGeneral", "openUrl", "example.com/x", "paramUrl", "http://example.com/x"},
                {"categoryCommunication", "phoneCall", "5551234", "paramNumber", "tel:5551234"},
                {"categoryCommunication", "newSms", "5559876", "paramNumber", "sms:5559876"},
                {"categoryCommunication", "newEmail", "a@example.com", "paramAddress", "mailto:a@example.com"},
                {"categoryApps", "launchApp", "com.example.notes", "paramPackage", null},
                {"categoryGeneral", "shortcut", "com.example.maps", "paramUri", "geo:1,2"},
        };
        // Gestures pile up across rows, and newest() picks each row's gesture as the one with the
        // highest id.
        for (Object[] row : table) {
            String id = (String) row[1];
            drawAndPick((String) row[0], id);
            // launchApp and shortcut take a tap in a list picker; every other action takes typed
            // text in a dialog.
            if (id.equals("launchApp") || id.equals("shortcut")) {
                click((String) row[2]);
            } else {
                typeAndOk((String) row[2]);
            }
            if (id.equals("shortcut")) {
                // Picking the shortcut app starts it for a result; the test checks that request
                // and answers it with a made intent carrying the shortcut intent and a name.
                ShadowActivity.IntentForResult asked = shadowOf(mActivity).getNextStartedActivityForResult();
                assertEquals(Intent.ACTION_CREATE_SHORTCUT, asked.intent.getAction());
                assertEquals(maps, asked.intent.getComponent());
                Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, mapShortcut)
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Map");
                shadowOf(mActivity).receiveResult(asked.intent, Activity.RESULT_OK, made);
                idle();
            }

            GestureEntity saved = newest();
            assertEquals(id, saved.getActionId());
            assertTrue(id, saved.getEnabled());
            // as GestureRecognizer hands the saved gesture's action on
            Action action = App.getActionManager().getAction(saved.getActionId());
            // Loading the saved string into the action checks the full trip through storage, not
            // only the in-memory value.
            action.paramsFromString(saved.getActionParams());
            String expectedParam = id.equals("shortcut") ? mapShortcut.toUri(0) : (String) row[2];
            assertEquals(id, expectedParam, action.getParam((String) row[3]));
            action.run();
            // getNextStartedActivity removes the intent it returns, so each row reads the one its
            // own run() started.
            Intent started = shadowOf(mApp).getNextStartedActivity();
            if (id.equals("newEmail")) started = started.getParcelableExtra(Intent.EXTRA_INTENT);   // through the app chooser
            // launchApp has no expected data, so the started component must be the fake launcher
            // activity.
            if (row[4] != null) assertEquals(id, row[4], started.getDataString());
            else assertEquals(notes, started.getComponent());
        }

        // an empty URL: the gesture is kept disabled and the edit screen opens
        int rows = App.getGestureDB().getAll().size();
        drawAndPick("categoryGeneral", "openUrl");
        typeAndOk("");
        // The gesture row is still added with the empty URL.
        assertEquals(rows + 1, App.getGestureDB().getAll().size());
        assertFalse(newest().getEnabled());
        assertTrue(mActivity.getFragmentManager().findFragmentById(R.id.main_container) instanceof EditGestureFragment);
    }

    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        return filter;
    }

    /** Add button, a drawn stroke, accept: the action selector opens; its category, then the action. */
    private void drawAndPick(String category, String id) {
        mActivity.findViewById(R.id.fab).performClick();
        idle();
        GestureStroke stroke = new GestureStroke(new ArrayList<>(Arrays.asList(
                new GesturePoint(10, 10, 0), new GesturePoint(100, 60, 10), new GesturePoint(200, 200, 20))));
        Gesture gesture = new Gesture();
        gesture.addStroke(stroke);
        ((GestureOverlayView) mActivity.findViewById(R.id.gesture_pad)).setGesture(gesture);
        shadowOf(mActivity).clickMenuItem(R.id.action_accept);
        idle();
        List<String> categories = new ArrayList<>();
        for (Entry entry : entries()) categories.add(entry.getId());
        // The categories must appear in exactly this order.
        assertEquals(Arrays.asList("categoryGeneral", "categoryApps", "categoryCommunication", "categoryNav",
                "categoryMedia", "categorySettings"), categories);
        click(category);
        click(id);
    }

    private List<Entry> entries() {
        // Takes the first ListView found in the most recently shown dialog.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add((Entry) list.getAdapter().getItem(i));
        return entries;
    }

    /** Taps the row of the shown list dialog whose entry has this id. */
    private void click(String id) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<Entry> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId().equals(id)) {
                // The row view comes from the adapter, and the position doubles as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails when no entry has the id, so a missing action or category shows up clearly.
        throw new AssertionError(id + " not listed");
    }

    private void typeAndOk(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fills the first EditText in the newest dialog, then presses its positive button.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static GestureEntity newest() {
        // null when the table is empty; otherwise the entity with the highest id.
        GestureEntity newest = null;
        for (Object o : App.getGestureDB().getAll()) {
            GestureEntity entity = (GestureEntity) o;
            if (newest == null || entity.getId() > newest.getId()) newest = entity;
        }
        return newest;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with the root checked first; returns the first match, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks backup, restore and reset as the settings screen performs them. Each test starts a fresh
 * app, adds gesture rows and preference values, and clicks rows of the settings screen's
 * preference list as the list passes them on. It then waits for the worker's toast and compares
 * the rows and preferences with their earlier values. The second test also checks that the package
 * registers MyBackupAgent and that the agent, once set up, finds the database file.
 */
package com.privenex.rapidos.backup;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.privenex.rapidos.server.ServiceJobsTest;
import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.prefs.GeneralPrefHelper;
import com.privenex.rapidos.prefs.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: backup, restore and reset from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * The app's singletons outlive Robolectric's application between tests: each test starts the
     * app again with fresh ones, and leaves none behind.
     */
    @Before
    public void freshStart() throws Exception {
        ServiceJobsTest.Pump.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        ServiceJobsTest.Pump.resetStatics();
    }

    @Test
    public void backupThenRestoreBringsBackRowsAndSettings_resetLoadsDefaults() throws Exception {
        addGesture("first", "actionHome", true);
        addGesture("second", "actionBack", false);
        App.getUiPrefHelper().setWidgetTransparency(65);
        App.getGeneralPrefHelper().setNotificationPriority("high");
        App.getActivationPrefHelper().setEnableHotspot(true);
        // Rows are captured as strings that include id and weight, so restore must bring back the
        // same ids and order, not just the same titles.
        List<String> before = rows();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, GeneralPrefHelper.KEY_PREF_BACKUP);
        // The toast must name the backup path, and that directory must hold a file named like the
        // database.
        String path = BackupUtil.getBackupPath(settings);
        assertEquals(settings.getString(R.string.msg_success_backupCompleted, path), waitForToast());
        assertTrue(new File(path, DbHelper.DATABASE_NAME).exists());
        assertTrue(BackupUtil.checkBackupAvailable(settings));

        // the user changes rows and settings after the backup
        App.getGestureDB().delete((GestureEntity) App.getGestureDB().getAll().get(0));
        addGesture("third", "actionRecentApps", true);
        App.getUiPrefHelper().setWidgetTransparency(10);
        App.getGeneralPrefHelper().setNotificationPriority("default");
        App.getActivationPrefHelper().setEnableHotspot(false);

        // Restore must bring back the deleted first row, remove the third and undo all three
        // preference changes.
        click(settings, GeneralPrefHelper.KEY_PREF_RESTORE);
        assertEquals(settings.getString(R.string.msg_success_restoreCompleted), waitForToast());
        assertEquals(before, rows());
        assertEquals(65, App.getUiPrefHelper().getWidgetTransparency());
        assertEquals("high", App.getGeneralPrefHelper().getNotificationPriority());
        assertTrue(App.getActivationPrefHelper().getEnableHotspot());

        // Reset loads the defaults (transparency 40, priority "low", hotspot off) but leaves the
        // gesture rows as they are.
        click(settings, GeneralPrefHelper.KEY_PREF_RESET_SETTINGS);
        assertEquals(40, App.getUiPrefHelper().getWidgetTransparency());
        assertEquals("low", App.getGeneralPrefHelper().getNotificationPriority());
        assertEquals(false, App.getActivationPrefHelper().getEnableHotspot());
        assertEquals(before, rows());
    }

    /**
     * With nothing backed up, restore reports failure and leaves rows and settings as they are;
     * Android's own backup finds the agent and, through it, the database file.
     */
    @Test
    public void restoreWithoutBackupFails_agentRegistered() throws Exception {
        addGesture("first", "actionHome", true);
        App.getUiPrefHelper().setWidgetTransparency(65);
        List<String> before = rows();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Nothing has been backed up in this fresh app, so restore must report failure and change
        // neither rows nor settings.
        click(settings, GeneralPrefHelper.KEY_PREF_RESTORE);
        assertEquals(settings.getString(R.string.msg_error_restoreFailed), waitForToast());
        assertEquals(before, rows());
        assertEquals(65, App.getUiPrefHelper().getWidgetTransparency());

        ApplicationInfo info = settings.getPackageManager().getApplicationInfo(settings.getPackageName(), 0);
        // The package's backupAgentName is how Android's backup finds the agent.
        assertEquals(MyBackupAgent.class.getName(), info.backupAgentName);
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        assertTrue(new File(agent.getFilesDir(), DbHelper.DATABASE_NAME).exists());
    }

    // ---------------------------------------------------------------- helpers

    private static void addGesture(String title, String actionId, boolean enabled) {
        // Only the title, action id and enabled flag vary between rows; the stroke and parameters
        // stay empty.
        GestureEntity e = new GestureEntity();
        e.setTitle(title);
        e.setStrokeGesture("");
        e.setActionId(actionId);
        e.setActionParams("");
        e.setEnabled(enabled);
        App.getGestureDB().add(e);
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Rows are read in getAllWeighted's order, so a change of order also shows up as a
        // difference.
        for (Object o : App.getGestureDB().getAllWeighted()) {
            GestureEntity e = (GestureEntity) o;
            rows.add(e.getId() + " " + e.getTitle() + " " + e.getActionId() + " " + e.getEnabled() + " " + e.getWeight());
        }
        return rows;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The worker runs on a background thread; its message comes back as a toast. */
    private static String waitForToast() throws InterruptedException {
        // Polls up to 100 times at 100 ms (about 10 s) until a toast appears. The reset after
        // reading keeps the next wait from returning the old toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            idle();
            Thread.sleep(100);
        }
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** A click on the settings row, as the screen's list passes it on. */
    private static void click(SettingsActivity settings, String key) {
        // Idling first lets the fragment attach before its preference screen is read.
        idle();
        Fragment f = settings.getFragmentManager().findFragmentById(R.id.content);
        PreferenceScreen root = ((PreferenceFragment) f).getPreferenceScreen();
        // Walks the adapter's positions and hands the matching position to onItemClick, as the
        // list does on a tap. A missing key fails with an AssertionError.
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
}

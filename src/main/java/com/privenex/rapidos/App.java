/*
 * Sets up the app at start and gives static access to its shared helpers. onCreate first loads the
 * upgraded flag into sIsPro, then makes sure the database helper exists. It then compares the
 * version code saved on the last run with the installed one: a saved 0 means a first run and
 * writes every settings default, while a different value runs the migrations between the two.
 * Either way, the current code is saved afterwards. Each static getter hands the app context to
 * the matching helper's factory, so callers need no context of their own.
 */
package com.privenex.rapidos;

import android.content.Context;
import android.content.pm.PackageManager;

import com.privenex.rapidos.actions.ActionManager;
import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.db.GestureDB;
import com.privenex.rapidos.prefs.ActionsPrefHelper;
import com.privenex.rapidos.prefs.ActivationPrefHelper;
import com.privenex.rapidos.prefs.AppPrefHelper;
import com.privenex.rapidos.prefs.GeneralPrefHelper;
import com.privenex.rapidos.prefs.GesturePrefHelper;
import com.privenex.rapidos.prefs.UiPrefHelper;
import com.privenex.rapidos.server.ServerManager;
import com.privenex.rapidos.utils.UpdateUtil;
import com.privenex.tafEventControl.EventControlApp;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The application: static access to the app's singletons, the first-run defaults and the
 * migrations between versions.
 */
public class App extends EventControlApp {
    public static String TAG = App.class.getSimpleName();

    public static final String VENDOR_EMAIL = "support@example.com";

    private static boolean sIsPro = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Read once here. Later changes go through setIsPro, so isPro never reads storage.
        sIsPro = getPrefHelper().getIsAppUpgraded();

        // copies the bundled database on first run
        getDbHelper();

        // Example: saved 0 loads the defaults; saved 5 with 7 installed runs runUpdates(5, 7);
        // saved 7 with 7 installed does neither.
        int lastVersion = getPrefHelper().getLastVersionCode();
        int currentVersion = getVersionCode();
        if (lastVersion == 0) {
            loadDefaultPrefs();
        } else if (lastVersion != currentVersion) {
            UpdateUtil.runUpdates(lastVersion, currentVersion);
        }
        // Saved after defaults or updates have run, so the next start with the same build skips
        // both.
        getPrefHelper().setLastVersionCode(currentVersion);
    }

    /**
     * Writes every settings helper's defaults. Settings' reset uses it too.
     */
    public static void loadDefaultPrefs() {
        getGeneralPrefHelper().loadDefaultPrefs();
        getActivationPrefHelper().loadDefaultPrefs();
        getActionsPrefHelper().loadDefaultPrefs();
        getUiPrefHelper().loadDefaultPrefs();
        getGesturePrefHelper().loadDefaultPrefs();
    }

    /**
     * Returns 0 when the package lookup fails, the same value getLastVersionCode reports before
     * any run.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logx(e);
        }
        return versionCode;
    }

    public static boolean isPro() {
        return sIsPro;
    }

    /**
     * Only ProHelper calls this; it stores the flag itself.
     */
    public static void setIsPro(boolean isPro) {
        // Changes only the in-memory flag read by isPro.
        sIsPro = isPro;
    }

    /**
     * The preference files of the settings, as MyBackupAgent lists them.
     */
    public static String[] getPrefNames() {
        // A new array on each call. AppPrefHelper's "app" file is not listed, so it stays out of
        // the backup.
        return new String[] {
                GeneralPrefHelper.SHARED_PREFERENCES_NAME,
                ActivationPrefHelper.SHARED_PREFERENCES_NAME,
                GesturePrefHelper.SHARED_PREFERENCES_NAME,
                ActionsPrefHelper.SHARED_PREFERENCES_NAME,
                UiPrefHelper.SHARED_PREFERENCES_NAME };
    }

    public static ActionManager getActionManager() {
        return ActionManager.getInstance(getContext());
    }

    public static ServerManager getServerManager() {
        return ServerManager.i(getContext());
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i(getContext());
    }

    public static GestureDB getGestureDB() {
        return GestureDB.i(getContext());
    }

    public static GeneralPrefHelper getGeneralPrefHelper() {
        return GeneralPrefHelper.i(getContext());
    }

    public static ActivationPrefHelper getActivationPrefHelper() {
        return ActivationPrefHelper.i(getContext());
    }

    public static ActionsPrefHelper getActionsPrefHelper() {
        return ActionsPrefHelper.i(getContext());
    }

    public static UiPrefHelper getUiPrefHelper() {
        return UiPrefHelper.i(getContext());
    }

    public static GesturePrefHelper getGesturePrefHelper() {
        return GesturePrefHelper.i(getContext());
    }

    /**
     * AppPrefHelper.i creates its instance with the first context it gets and returns that same
     * instance afterwards.
     */
    public static AppPrefHelper getPrefHelper() {
        return AppPrefHelper.i(getContext());
    }
}

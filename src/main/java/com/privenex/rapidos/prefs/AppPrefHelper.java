package com.privenex.rapidos.prefs;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

/**
 * App state that is not a user setting, stored in the "app" file: the upgraded flag, whether the
 * torch action is offered and the version code of the last run. It is not in the backup, so a
 * restore cannot make the app pro.
 */
public class AppPrefHelper extends BasePrefsHelper {
	static public String TAG = AppPrefHelper.class.getSimpleName();
	static public String SHARED_PREFERENCES_NAME = "app";

	static public String KEY_PREF_IS_APP_UPGRADED = "prefIsAppUpgraded";
	static public String KEY_PREF_ENABLE_TORCH_ACTION = "prefEnableTorchAction";
	static public String KEY_PREF_LAST_VERSION_CODE = "prefLastVersionCode";


    private static AppPrefHelper sInstance;
    /**
     * Lazily creates one shared instance. Only the first caller's context is used.
     */
    public static synchronized AppPrefHelper i(Context context) {
        if (sInstance == null) {
            sInstance =  new AppPrefHelper(context);
        }
        return sInstance;
    }

    public AppPrefHelper(Context context) {
       super(context);
    }


    protected String getSharedPreferencesName()
    { return SHARED_PREFERENCES_NAME;};


    public boolean getIsAppUpgraded() {
        return getBoolean(KEY_PREF_IS_APP_UPGRADED, false);
    }

    public void  setIsAppUpgraded(boolean val)
    {
        putBoolean(KEY_PREF_IS_APP_UPGRADED, val);
        commit();
    }

    public boolean getEnableTorchAction() {
        return getBoolean(KEY_PREF_ENABLE_TORCH_ACTION, true);
    }

    public void  setEnableTorchAction(boolean val)
    {
        putBoolean(KEY_PREF_ENABLE_TORCH_ACTION, val);
        commit();
    }

    /**
     * 0 until the app has run once.
     */
    public int getLastVersionCode() {
        return getInt(KEY_PREF_LAST_VERSION_CODE, 0);
    }

    public void  setLastVersionCode(int val)
    {
        putInt(KEY_PREF_LAST_VERSION_CODE, val);
        commit();
    }

}

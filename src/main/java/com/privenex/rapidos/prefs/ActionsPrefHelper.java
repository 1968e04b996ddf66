/*
 * Stores the action-feedback settings (an enabled flag, a feedback type and a theme) in the
 * preferences file named by SHARED_PREFERENCES_NAME, the same file ActionsSettingsFragment binds
 * its XML preferences to. Callers share one instance through i(). Each setter writes one key and
 * commits at once. loadDefaultPrefs writes the same values the getters fall back to when a key is
 * missing.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

public class ActionsPrefHelper extends BasePrefsHelper {
	static public String TAG = ActionsPrefHelper.class.getSimpleName();
	static public String SHARED_PREFERENCES_NAME = "actions";

	static public String KEY_PREF_ENABLE_ACTION_FEEDBACK = "prefEnableActionFeedback";
	static public String KEY_PREF_ACTION_FEEDBACK_TYPE = "prefActionFeedbackType";
    static public String KEY_PREF_ACTION_FEEDBACK_THEME = "prefActionFeedbackTheme";


  
    private static ActionsPrefHelper sInstance;
    /**
     * Lazily builds the single instance; the context from the first call is kept and later context
     * arguments are ignored.
     */
    public static synchronized ActionsPrefHelper i(Context context) {
        if (sInstance == null) {
            sInstance =  new ActionsPrefHelper(context);
        }
        return sInstance;
    }

    public ActionsPrefHelper(Context context) {
       super(context);
    }


    protected String getSharedPreferencesName()
    { return SHARED_PREFERENCES_NAME;};


    public void loadDefaultPrefs()
    {
        // Each setter commits on its own, so a reset is three separate writes rather than one
        // batch.
        setEnableActionFeedback(true);
        setActionFeedbackType("textAndIcon");
        setActionFeedbackTheme("dark");
    }


    public String getActionFeedbackTheme() {
        return getString(KEY_PREF_ACTION_FEEDBACK_THEME, "dark");
    }

    public void  setActionFeedbackTheme(String val)
    {
        putString(KEY_PREF_ACTION_FEEDBACK_THEME, val);
        commit();
    }

    public String getActionFeedbackType() {
		return getString(KEY_PREF_ACTION_FEEDBACK_TYPE, "textAndIcon");
	}

    public void  setActionFeedbackType(String val)
    {
        putString(KEY_PREF_ACTION_FEEDBACK_TYPE, val);
        commit();
    }

	public boolean getEnableActionFeedback() {
		return mSharedPrefs.getBoolean(KEY_PREF_ENABLE_ACTION_FEEDBACK,
		  true);
	}

    public void  setEnableActionFeedback(boolean val)
    {
        mPrefsEditor.putBoolean(KEY_PREF_ENABLE_ACTION_FEEDBACK, val);
        mPrefsEditor.commit();
    }


}

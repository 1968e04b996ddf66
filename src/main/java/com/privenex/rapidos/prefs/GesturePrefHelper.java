/*
 * Reads and writes the single sensitivity setting through one shared, lazily created instance, and
 * can reset it to its default.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

/**
 * Gesture recognition preferences, stored in the "gesture" file.
 */
public class GesturePrefHelper extends BasePrefsHelper {
	static public String TAG = GesturePrefHelper.class.getSimpleName();
	static public String SHARED_PREFERENCES_NAME = "gesture";

	static public String KEY_PREF_GESTURE_SENSITIVITY = "prefGestureSensitivity";


    private static GesturePrefHelper sInstance;
    /**
     * Created on the first call only. It is synchronized so that concurrent first calls share one
     * instance, and the context passed to any later call is ignored.
     */
    public static synchronized GesturePrefHelper i(Context context) {
        if (sInstance == null) {
            sInstance =  new GesturePrefHelper(context);
        }
        return sInstance;
    }

    public GesturePrefHelper(Context context) {
       super(context);
    }


    protected String getSharedPreferencesName()
    { return SHARED_PREFERENCES_NAME;};


    /**
     * This writes 50, the same value getGestureSensitivity falls back to, so a reset reads the
     * same as a fresh install.
     */
    public void loadDefaultPrefs()
    {
        setGestureSensitivity(50);
    }

    /**
     * A percentage, 0..100. GestureLibrary maps it onto a match distance of 0.5..2.5, so 50
     * accepts distances up to 1.5.
     */
    public int getGestureSensitivity() {
        return getInt(KEY_PREF_GESTURE_SENSITIVITY, 50);
    }

    public void  setGestureSensitivity(int val)
    {
        putInt(KEY_PREF_GESTURE_SENSITIVITY, val);
        commit();
    }

}

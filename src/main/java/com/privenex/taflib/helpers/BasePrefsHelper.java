package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.privenex.taflib.ruic.pref.ColorPreference;
import com.privenex.taflib.types.WeakArrayList;

/**
 * Base of the preference helpers. Each subclass names its own file through
 * getSharedPreferencesName(). The put methods only stage a value in the shared editor;
 * commit() writes it.
 */
public abstract class BasePrefsHelper {
    public static String TAG = BasePrefsHelper.class.getSimpleName();

    protected Context mContext;
    protected SharedPreferences mSharedPrefs;
    protected SharedPreferences.Editor mPrefsEditor;

    // Held weakly: a listener whose owner is gone is skipped.
    private WeakArrayList<PrefsListener> mPrefsListeners = new WeakArrayList<PrefsListener>();

    // SharedPreferences keeps its listeners weakly, so this one is held here for the helper's life.
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener;

    /**
     * Told of every changed key of the helper's file. The call comes on the main thread.
     */
    public static class PrefsListener {
        public void onPrefChanged(String key) {
        }
    }

    public BasePrefsHelper(Context context) {
        mContext = context;
        mSharedPrefs = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
        mPrefsEditor = mSharedPrefs.edit();

        mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A null key means the whole file was cleared, which is not a key change.
                if (key != null) {
                    notifyPrefsListeners(key);
                }
            }
        };
        mSharedPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    protected abstract String getSharedPreferencesName();

    public SharedPreferences getSharedPreferences() {
        return mSharedPrefs;
    }

    public String getString(String key, String defValue) {
        return mSharedPrefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mSharedPrefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPrefs.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefsEditor.putString(key, value);
    }

    public void putInt(String key, int value) {
        mPrefsEditor.putInt(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mPrefsEditor.putBoolean(key, value);
    }

    /**
     * Writes the staged values. Returns false when the write failed.
     */
    public boolean commit() {
        return mPrefsEditor.commit();
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addPrefsListener(PrefsListener listener) {
        mPrefsListeners.addUnique(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mPrefsListeners.remove(listener);
    }

    private void notifyPrefsListeners(String key) {
        for (PrefsListener listener : mPrefsListeners) {
            listener.onPrefChanged(key);
        }
    }

    /**
     * Shows the value stored under key as the preference's summary: a ListPreference shows the
     * entry of the stored value, a ColorPreference the colour as #AARRGGBB, other preferences
     * the value itself. A check box or switch keeps its own summary, since it shows its state.
     * Nothing happens when the screen has no preference for the key.
     */
    public void updatePreferenceSummary(Context context, Preference pref, String key) {
        if (pref == null || pref instanceof TwoStatePreference) {
            return;
        }

        Object value = mSharedPrefs.getAll().get(key);
        CharSequence summary = value == null ? "" : String.valueOf(value);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            int index = listPref.findIndexOfValue(String.valueOf(value));
            summary = index >= 0 ? listPref.getEntries()[index] : "";
        } else if (pref instanceof ColorPreference && value instanceof Integer) {
            summary = String.format("#%08X", (Integer) value);
        }

        pref.setSummary(summary);
    }
}

/*
 * Stores app-wide settings (language, theme, notification options and start-on-boot) in their own
 * preferences file, shared through i(). Each setter commits its key immediately. loadDefaultPrefs
 * resets every value key and takes the language from the system when the app lists it as
 * supported.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;

import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;

import java.util.Arrays;
import java.util.List;

public class GeneralPrefHelper extends BasePrefsHelper {
	static public String TAG = GeneralPrefHelper.class.getSimpleName();
	static public String SHARED_PREFERENCES_NAME = "general";

	static public String KEY_PREF_LANGUAGE = "prefLanguage";
    static public String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";
    static public String KEY_PREF_THEME = "prefTheme";
    static public String KEY_PREF_PERSISTENT_NOTIFICATION = "prefPersistentNotification";
    static public String KEY_PREF_NOTIFICATION_PRIORITY = "prefNotificationPriority";

    /**
     * Keys of action entries for reset, restore and backup; this class stores no value under them.
     */
    static public String KEY_PREF_RESET_SETTINGS = "prefResetSettings";
    static public String KEY_PREF_RESTORE = "prefRestore";
    static public String KEY_PREF_BACKUP = "prefBackup";

  
    private static GeneralPrefHelper sInstance;
    /**
     * Lazily creates the shared instance; only the first caller's context is kept.
     */
    public static synchronized GeneralPrefHelper i(Context context) {
        if (sInstance == null) {
            sInstance =  new GeneralPrefHelper(context);
        }
        return sInstance;
    }

    public GeneralPrefHelper(Context context) {
       super(context);
    }


    protected String getSharedPreferencesName()
    { return SHARED_PREFERENCES_NAME;};


    public void loadDefaultPrefs()
    {
        // Uses the checked default instead of the raw system language, so a reset stores either a
        // listed code or "en".
        setLanguage(getDefaultLanguage());

        setPersistentNotification(true);
        setAutostartServerOnBoot(true);
        setNotificationPriority("low");
        setTheme("light");
    }

     public  String getDefaultLanguage()
     {
         // The system language is compared as-is against R.array.prefLanguageValues; anything not
         // in that list, including null, becomes "en".
         String lang = AppHelper.getLanguage();

         List<String> supportedLangArr = Arrays.asList(mContext.getResources().
                 getStringArray(R.array.prefLanguageValues));

         if(!supportedLangArr.contains(lang))
             lang= "en";

         return lang;
     }

    public String getTheme() {
        return getString(KEY_PREF_THEME, "light");
    }

    public void  setTheme(String val)
    {
        putString(KEY_PREF_THEME, val);
        commit();
    }

    public String getNotificationPriority() {
        return getString(KEY_PREF_NOTIFICATION_PRIORITY, "low");
    }

    public void  setNotificationPriority(String val)
    {
        putString(KEY_PREF_NOTIFICATION_PRIORITY, val);
        commit();
    }

    public boolean getAutostartServerOnBoot() {
        return mSharedPrefs.getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT,
                true);
    }

    public void  setAutostartServerOnBoot(boolean val)
    {
        mPrefsEditor.putBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, val);
        mPrefsEditor.commit();
    }

    public boolean getPersistentNotification() {
        return getBoolean(KEY_PREF_PERSISTENT_NOTIFICATION, true);
    }

    public void  setPersistentNotification(boolean val)
    {
        putBoolean(KEY_PREF_PERSISTENT_NOTIFICATION, val);
        commit();
    }
	
	public String getLanguage()
    {
        // Unlike getDefaultLanguage, this fallback is not checked against the supported list, so a
        // missing key returns the system language unchanged.
        return getString(KEY_PREF_LANGUAGE, AppHelper.getLanguage());
    }

    public void  setLanguage(String val)
    {
        putString(KEY_PREF_LANGUAGE, val);
        commit();
    }

}

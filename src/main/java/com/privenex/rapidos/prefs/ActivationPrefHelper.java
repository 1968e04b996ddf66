/*
 * Stores activation settings: the hotspot enable flag, a hotspot rectangle per orientation, widget
 * auto-show, proximity activation and the minimum hand-slide duration. One instance is shared
 * through i(), and each setter writes one key and commits immediately. Positions and sizes are
 * stored as strings built with Point2 and Size toString and parsed back with fromString.
 * DefaultPrefs supplies the fallback rectangle when nothing has been saved.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;
import android.graphics.Point;

import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.taflib.types.Size;

public class ActivationPrefHelper extends BasePrefsHelper {
	static public String TAG = ActivationPrefHelper.class.getSimpleName();
	static public String SHARED_PREFERENCES_NAME = "activation";

	static public String KEY_PREF_ENABLE_HOTSPOT = "prefEnableHotspot";
    /**
     * These two keys belong to clickable entries that open the hotspot editor; this class stores
     * no value under them.
     */
    static public String KEY_PREF_SELECT_PORTRAIT_HOTSPOT = "prefSelectPortraitHotspot";
    static public String KEY_PREF_SELECT_LANDSCAPE_HOTSPOT = "prefSelectLandscapeHotspot";

    public static String KEY_PREF_HOTSPOT_PORTRAIT_POS = "prefHotspotPortraitPos";
    public static String KEY_PREF_HOTSPOT_PORTRAIT_SIZE = "prefHotspotPortraitSize";
    public static String KEY_PREF_HOTSPOT_LANDSCAPE_POS = "prefHotspotLandscapePos";
    public static String KEY_PREF_HOTSPOT_LANDSCAPE_SIZE = "prefHotspotLandscapeSize";
    
    static public String KEY_PREF_AUTO_SHOW_WIDGET = "prefAutoShowWidget";

    static public String KEY_PREF_ENABLE_PROXIMITY_ACTIVATION = "prefEnableProximityActivation";

    static public String KEY_PREF_HAND_SLIDE_MIN_DURATION = "prefHandSlideMinDuration";



  
    private static ActivationPrefHelper sInstance;
    /**
     * Lazily creates the shared instance; only the first caller's context is used.
     */
    public static synchronized ActivationPrefHelper i(Context context) {
        if (sInstance == null) {
            sInstance =  new ActivationPrefHelper(context);
        }
        return sInstance;
    }

    public ActivationPrefHelper(Context context) {
       super(context);
    }


    protected String getSharedPreferencesName()
    { return SHARED_PREFERENCES_NAME;};


    public void loadDefaultPrefs()
    {
        setAutoShowWidget(true);
        setEnableHotspot(false);

        // The getter falls back to true when this key is absent, so a read before loadDefaultPrefs
        // runs returns true, not the false written here.
        setEnableProximityActivation(false);
        // Matches the getter's 350 fallback, so a missing key and a reset give the same duration.
        setHandSlideMinDuration(350);
    }



    public int getHandSlideMinDuration() {
        return getInt(KEY_PREF_HAND_SLIDE_MIN_DURATION, 350);
    }

    public void setHandSlideMinDuration(int val)
    {
        putInt(KEY_PREF_HAND_SLIDE_MIN_DURATION, val);
        commit();
    }

    public boolean getEnableProximityActivation() {
        return getBoolean(KEY_PREF_ENABLE_PROXIMITY_ACTIVATION, true);
    }

    public void setEnableProximityActivation(boolean val)
    {
        putBoolean(KEY_PREF_ENABLE_PROXIMITY_ACTIVATION, val);
        commit();
    }

	public boolean getAutoShowWidget() {
		return getBoolean(KEY_PREF_AUTO_SHOW_WIDGET, true);
	}

	public void setAutoShowWidget(boolean val) {
		putBoolean(KEY_PREF_AUTO_SHOW_WIDGET, val);
        commit();
    }

    public boolean getEnableHotspot() {
		return mSharedPrefs.getBoolean(KEY_PREF_ENABLE_HOTSPOT,
		  false);
	}

    public void  setEnableHotspot(boolean val)
    {
        mPrefsEditor.putBoolean(KEY_PREF_ENABLE_HOTSPOT, val);
        mPrefsEditor.commit();
    }


    public Point getHotspotPortraitPos() {
        // The default is turned into the same string form as saved values, so a missing key goes
        // through the same parse path; with DefaultPrefs it yields the point (0,0).
        String defVal = new Point2(DefaultPrefs.HOTSPOT_PORTRAIT_POS).toString();
        String str = mSharedPrefs.getString(KEY_PREF_HOTSPOT_PORTRAIT_POS,
                defVal);
         Point2 p2 = Point2.fromString(str);
        // Converts back to android.graphics.Point, the type callers read x and y from.
        return new Point(p2.x, p2.y);
    }

    public void setHotspotPortraitPos(Point p1) {
        // Point2 wraps the Point only to produce the string that getHotspotPortraitPos later
        // parses.
        Point2 p2 = new Point2(p1);
        String str =p2.toString();
        mPrefsEditor.putString(KEY_PREF_HOTSPOT_PORTRAIT_POS, str);
        mPrefsEditor.commit();
    }


    public Size getHotspotPortraitSize()
    {
        String defVal = DefaultPrefs.HOTSPOT_PORTRAIT_SIZE.toString();
        String str = mSharedPrefs.getString(KEY_PREF_HOTSPOT_PORTRAIT_SIZE, defVal);
        // With no saved value this parses the DefaultPrefs size of 100 by 100.
        return Size.fromString(str);
    }
    public void setHotspotPortraitSize(Size val)
    {
        mPrefsEditor.putString(KEY_PREF_HOTSPOT_PORTRAIT_SIZE, val.toString());
        mPrefsEditor.commit();
    }
    /**
     * Mirrors the portrait position pair under the landscape key, falling back to
     * DefaultPrefs.HOTSPOT_LANDSCAPE_POS.
     */
    public Point getHotspotLandscapePos() {
        String defVal = new Point2(DefaultPrefs.HOTSPOT_LANDSCAPE_POS).toString();
        String str = mSharedPrefs.getString(KEY_PREF_HOTSPOT_LANDSCAPE_POS,
                defVal);
        Point2 p2 = Point2.fromString(str);
        return new Point(p2.x, p2.y);
    }

    public void setHotspotLandscapePos(Point p1) {
        Point2 p2 = new Point2(p1);
        String str =p2.toString();
        mPrefsEditor.putString(KEY_PREF_HOTSPOT_LANDSCAPE_POS, str);
        mPrefsEditor.commit();
    }

    public Size getHotspotLandscapeSize()
    {
        String defVal = DefaultPrefs.HOTSPOT_LANDSCAPE_SIZE.toString();
        String str = mSharedPrefs.getString(KEY_PREF_HOTSPOT_LANDSCAPE_SIZE, defVal);
        return Size.fromString(str);

    }

    public void setHotspotLandscapeSize(Size val)
    {
        mPrefsEditor.putString(KEY_PREF_HOTSPOT_LANDSCAPE_SIZE, val.toString());
        mPrefsEditor.commit();
    }


}

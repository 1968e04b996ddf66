/*
 * Stores the settings for the floating widget and the gesture panel in the shared-preferences file
 * named by SHARED_PREFERENCES_NAME, using the int get/put helpers of the base class. Each setter
 * writes its value and calls commit() right away, so every call is its own write. The widget
 * position is stored as the string form of Point2 and parsed back with Point2.fromString.
 * loadDefaultPrefs writes a starting set of values, and i() hands out one lazily created shared
 * instance.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;
import android.graphics.Point;

import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.taflib.types.Size;

public class UiPrefHelper extends BasePrefsHelper
{
	static public String TAG = UiPrefHelper.class.getSimpleName();
	
	private static UiPrefHelper sInstance;
	
	public static String SHARED_PREFERENCES_NAME ="ui";

	static  public String KEY_PREF_WIDGET_POS = "prefWidgetPos";
	static  public String KEY_PREF_WIDGET_SIZE = "prefWidgetSize";
	static  public String KEY_PREF_WIDGET_TRANSPARENCY = "prefWidgetTransparency";	


	static  public String KEY_PREF_SHOW_WIDGET_BY_SHAKE = "prefShowWidgetByShake";

	static  public String KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR = "prefGesturePanelBackgroundColor";
	static  public String KEY_PREF_GESTURE_PANEL_STROKE_COLOR = "prefGesturePanelStrokeColor";
	static  public String KEY_PREF_GESTURE_PANEL_TRANSPARENCY = "prefGesturePanelTransparency";
	


    /**
     * Synchronized so that two threads can't each build an instance; the context from the first
     * call is the one kept, and later contexts are ignored.
     */
    public synchronized static UiPrefHelper i(Context context)
    {
        if (sInstance == null) {
            sInstance = new UiPrefHelper(context);
        }
        return sInstance;
    }

    
    public UiPrefHelper(Context context )
    {
    	super(context);
    }
    
    @Override
    protected String getSharedPreferencesName()
    {
    	return SHARED_PREFERENCES_NAME;
    }   


    public void loadDefaultPrefs()
    {
    	// These values match the fallbacks in the getters: 40 for widget transparency and 50 for
    	// panel transparency.
    	setWidgetTransparency(40);
    	Size screenSize = DisplayHelper.getScreenRawSize(mContext);
    	// Puts the widget at the right edge, two thirds of the way down: a raw 1080x1920 screen
    	// gives x=1080 and y=3840/3=1280, using integer division.
    	setWidgetPos(new Point(screenSize.width,screenSize.height*2/3));
    	
    	setGesturePanelBackgroundColor(DefaultPrefs.GESTURE_PANEL_BACKGROUND_COLOR);
    	setGesturePanelStrokeColor(DefaultPrefs.GESTURE_PANEL_STROKE_COLOR);
    	setGesturePanelTransparency(50);
    	
    }
    

	/**
	 * Returns 50 when the key has never been written.
	 */
	public int getGesturePanelTransparency() {
		return getInt(KEY_PREF_GESTURE_PANEL_TRANSPARENCY, 50);
	}
	public void setGesturePanelTransparency(int value) {
		putInt(KEY_PREF_GESTURE_PANEL_TRANSPARENCY,value );
		commit();
	}

	public int getGesturePanelStrokeColor() {
		return getInt(KEY_PREF_GESTURE_PANEL_STROKE_COLOR, DefaultPrefs.GESTURE_PANEL_STROKE_COLOR);
	}
	public void setGesturePanelStrokeColor(int  value) {
		putInt(KEY_PREF_GESTURE_PANEL_STROKE_COLOR,value );
		commit();
	}
	
	public int getGesturePanelBackgroundColor() {
		return getInt(KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR, DefaultPrefs.GESTURE_PANEL_BACKGROUND_COLOR);
	}
	public void setGesturePanelBackgroundColor(int value) {
		putInt(KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR,value );
		commit();
	}


	
	
	public int getWidgetTransparency() {
		return getInt(KEY_PREF_WIDGET_TRANSPARENCY, 40);
	}
	public void setWidgetTransparency(int value) {
		putInt(KEY_PREF_WIDGET_TRANSPARENCY,value );
		commit();
	}


	/**
	 * The default is DefaultPrefs.WIDGET_POS turned into the same string form, so a missing key
	 * goes through the same parse as a saved one.
	 */
	public  android.graphics.Point getWidgetPos()
	{
		String ptStr = new Point2(DefaultPrefs.WIDGET_POS).toString();
		String savedStr = mSharedPrefs.getString(KEY_PREF_WIDGET_POS, ptStr);
		Point2 pt = Point2.fromString(savedStr);
		
		return new android.graphics.Point(pt.x,pt.y);
	}

	public void setWidgetPos(android.graphics.Point value) 
	{
		Point2 point = new Point2(value);
		String ptStr = point.toString();
		// Writes through the editor directly rather than through the int helpers, because the
		// value is a string.
		mPrefsEditor.putString(KEY_PREF_WIDGET_POS, ptStr);		
		mPrefsEditor.commit();
	}

}

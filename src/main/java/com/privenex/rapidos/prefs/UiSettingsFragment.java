/*
 * A preference screen for the UI settings, inflated from R.xml.pref_ui and bound to the same
 * preferences file that UiPrefHelper uses. On create it finds the two color preferences, hooks
 * their clicks, and runs onPrefChanged for each listed key to fill in summaries and color
 * swatches. While resumed it listens to the UiPrefHelper preferences, so any write, including a
 * color saved by onColorSelected, comes back through onPrefChanged and refreshes the display. A
 * click on a color preference opens a ColorPickerDialog tagged with that preference's key, and the
 * tag decides which setter stores the chosen color.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.tafEventControl.utils.ColorPickerDialog;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ruic.pref.ColorPreference;

import java.util.ArrayList;
import java.util.Iterator;

public class UiSettingsFragment 
extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ColorPickerDialog.OnColorSelectedListener
{
	public static String TAG = UiSettingsFragment.class.getSimpleName();
    Context mContext;

	ColorPreference mGesturePanelBgPref;
    ColorPreference mGestureColorPref;
    
	private ArrayList mAutoSummaryPrefs;


	public UiSettingsFragment(){
		super();

	}
	
   @Override
	public void onCreate(Bundle savedInstanceState) 
   {
       super.onCreate(savedInstanceState);

       mContext =  getActivity().getApplicationContext();
       
		AppHelper.setLocale(mContext, App.getGeneralPrefHelper().getLanguage());
		
		
       // Must come before addPreferencesFromResource, so that the inflated preferences read and
       // write the UiPrefHelper file rather than the default one.
       getPreferenceManager().setSharedPreferencesName(UiPrefHelper.SHARED_PREFERENCES_NAME);
		addPreferencesFromResource(R.xml.pref_ui);
   
		init();
	}

   void init()
   {
	   // The casts require the XML to declare both keys as ColorPreference; a missing key gives
	   // null, and the listener calls below then fail.
	   mGesturePanelBgPref = (ColorPreference) findPreference(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR);
       mGestureColorPref = (ColorPreference) findPreference(UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR);
       
       
	   mGesturePanelBgPref.setOnPreferenceClickListener(this);
	   mGestureColorPref.setOnPreferenceClickListener(this);
	   

       // Keys whose summary is refreshed through updatePreferenceSummary; the widget position and
       // size keys are not in the list.
       mAutoSummaryPrefs = new ArrayList<String>();
    
       mAutoSummaryPrefs.add(UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY);
       mAutoSummaryPrefs.add(UiPrefHelper.KEY_PREF_SHOW_WIDGET_BY_SHAKE);
       mAutoSummaryPrefs.add(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR);
       mAutoSummaryPrefs.add(UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR);
       mAutoSummaryPrefs.add(UiPrefHelper.KEY_PREF_GESTURE_PANEL_TRANSPARENCY);
       
       
       // Makes a first pass over every listed key, so the summaries and swatches show the stored
       // values before any change arrives.
       Iterator it = mAutoSummaryPrefs.iterator();
       while(it.hasNext())
       {
    	   String key = (String)it.next();
    	   onPrefChanged(key);
       }
   }
   
    @Override
    public void onResume() { 
        super.onResume();

		// Registered here and removed in onPause, so change callbacks reach the screen only while
		// it is resumed.
		App.getUiPrefHelper().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	@Override
    public void onPause() { 
        super.onPause();
 
		App.getUiPrefHelper().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		return false;
	}
	

    /**
     * First refreshes the summary through the helper for listed keys, then applies the update for
     * that key. For the two transparency keys, the helper's summary is then replaced with a
     * fraction text.
     */
    public void onPrefChanged(String key) 
    {
		LogHelper.log("onPrefChanged : "+key);

    	if(mAutoSummaryPrefs.contains(key))
		{
			Preference pref = findPreference(key);
			App.getUiPrefHelper().updatePreferenceSummary(mContext,pref,key);
		}

    	if(key.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR))
		{
    		mGesturePanelBgPref.setColor(App.getUiPrefHelper().getGesturePanelBackgroundColor());
		}
    	else if(key.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR))
		{
        	mGestureColorPref.setColor(App.getUiPrefHelper().getGesturePanelStrokeColor());
		}
		else if(key.equals(UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY))
		{
			// The float cast makes a stored 40 show as "40.0/100".
			findPreference(key).setSummary((float) App.getUiPrefHelper().getWidgetTransparency()+"/100");
		}
		else if(key.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_TRANSPARENCY))
		{
				findPreference(key).setSummary((float) App.getUiPrefHelper().getGesturePanelTransparency()+"/100");
		}
		
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		// The dialog tag is the preference key, and it comes back as requestTag in onColorSelected
		// to choose the setter. Opacity is turned off in the picker.
		if(key.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR))
		{
            ColorPickerDialog dlg = new ColorPickerDialog();
            dlg.enableOpacity(false);

			dlg.setOnColorSelectedListener(this);
			dlg.setDefaultColor(App.getUiPrefHelper().getGesturePanelBackgroundColor());
			dlg.show(getFragmentManager(),UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR);
		}
    	else if(key.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR))
		{
            ColorPickerDialog dlg = new ColorPickerDialog();
            dlg.enableOpacity(false);
            
			dlg.setOnColorSelectedListener(this);
			dlg.setDefaultColor(App.getUiPrefHelper().getGesturePanelStrokeColor());
			dlg.show(getFragmentManager(),UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR);
		}
		
		return false;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	// Called for any key in the file; a key that matches no branch in onPrefChanged only
    	// produces a log line.
    	onPrefChanged(key);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
    {
		super.onActivityCreated(savedInstanceState);

		ViewHelper.fixViewGroupRtl(mContext,getView());
	}


	@Override
	public void onColorSelected(String requestTag, int color) {
		// The toast shows the color as a signed decimal int, so opaque red 0xFFFF0000 shows as
		// -65536.
		MsgHelper.toast(mContext, "color selected : "+color);
		
		// Saving through the setter fires onSharedPreferenceChanged while the screen is resumed,
		// and that updates the swatch.
		if(requestTag.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_BACKGROUND_COLOR))
		{
			App.getUiPrefHelper().setGesturePanelBackgroundColor(color);
		}
		else if(requestTag.equals(UiPrefHelper.KEY_PREF_GESTURE_PANEL_STROKE_COLOR))
		{
			App.getUiPrefHelper().setGesturePanelStrokeColor(color);
		}
		
	}
}

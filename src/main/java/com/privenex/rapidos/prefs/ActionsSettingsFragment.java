/*
 * Shows the action preferences from the XML resource, stored in the same file ActionsPrefHelper
 * uses, and keeps the summaries of chosen keys current. onCreate fills those summaries once. While
 * the fragment is resumed, the shared-preferences listener sends each changed key through
 * onPrefChanged, which refreshes only keys listed in mAutoSummaryPrefs.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

public class ActionsSettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, 
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	
	public static String TAG = ActionsSettingsFragment.class.getSimpleName();


	
	private Context mContext;
	
	/**
	 * Keys whose summary is refreshed; it is a raw list holding String keys, so they are cast back
	 * when used.
	 */
	private ArrayList mAutoSummaryPrefs;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext,  App.getGeneralPrefHelper().getLanguage());
        
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the helper's file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(ActionsPrefHelper.SHARED_PREFERENCES_NAME);
        
        addPreferencesFromResource(R.xml.pref_actions);
        
        mAutoSummaryPrefs = new ArrayList();
        mAutoSummaryPrefs.add(ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_TYPE);
        mAutoSummaryPrefs.add(ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_THEME);
        

        // Fills the summaries at creation, since the change listener only reports later edits.
        for(Object keyStr : mAutoSummaryPrefs)
        	onPrefChanged((String)keyStr);
        
    }


	@Override
    public void onResume() {
        // The listener is registered only between onResume and onPause, so an edit made while
        // paused does not refresh a summary.
        super.onResume();
        // register listener
        App.getActionsPrefHelper().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister listener
        App.getActionsPrefHelper().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    public void onPrefChanged(String key) 
    {
    
    	if( mAutoSummaryPrefs.contains(key))
		{
			Preference pref = findPreference(key);
			App.getActionsPrefHelper().updatePreferenceSummary(mContext, pref, key);
		}
    }


	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		onPrefChanged(key);
	}

	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Runs here because getView() only returns the fragment's view after it has been
	        // created.
	        ViewHelper.fixViewGroupRtl(mContext, getView());
	    }

}

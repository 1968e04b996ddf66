/*
 * Shows the activation preferences and lets the user draw a hotspot rectangle for portrait or
 * landscape. Clicking either select entry checks the current orientation, adds the matching
 * listener to a shared HotspotOverlay, and starts the overlay in edit mode with the saved
 * rectangle. When the overlay reports a new point and size, the listener detaches itself and saves
 * both through ActivationPrefHelper. Summaries of the listed keys are filled at creation and
 * refreshed by the shared-preferences listener while the fragment is resumed.
 */
package com.privenex.rapidos.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.ui.components.hotspot.HotspotOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivationSettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, 
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	
	public static String TAG = ActivationSettingsFragment.class.getSimpleName();

	/**
	 * A static nested class holding only a weak reference, so the overlay keeping this listener
	 * does not keep the fragment reachable; if the fragment is gone the callback does nothing.
	 */
	private static class HotspotLandscapeListenerImpl extends HotspotOverlay.HotspotListener
    {
        WeakReference outerPtr;
        public HotspotLandscapeListenerImpl(ActivationSettingsFragment outer)
        {
            outerPtr = new WeakReference(outer);
        }

        public void onHotspotChanged(Point p, Size s)
        {
            ActivationSettingsFragment outer = (ActivationSettingsFragment) outerPtr.get();
            if (outer != null)
            {
                // Removes itself first, so one edit session saves at most once and the next click
                // has to add the listener again; position and size are then committed as two
                // separate writes.
                outer.mHotspot.removeListener(this);
                App.getActivationPrefHelper().setHotspotLandscapePos(p);
                App.getActivationPrefHelper().setHotspotLandscapeSize(s);
            }
        }

    }

    private HotspotLandscapeListenerImpl mHotspotLandscapeListener;

    /**
     * Same as the landscape listener, but it writes the portrait keys.
     */
    private static class HotspotPortraitListenerImpl extends HotspotOverlay.HotspotListener
    {
        WeakReference outerPtr;
        public HotspotPortraitListenerImpl(ActivationSettingsFragment outer)
        {
            outerPtr = new WeakReference(outer);
        }

        public void onHotspotChanged(Point p, Size s)
        {
            ActivationSettingsFragment outer = (ActivationSettingsFragment) outerPtr.get();
            if (outer != null)
            {
                outer.mHotspot.removeListener(this);
                App.getActivationPrefHelper().setHotspotPortraitPos(p);
                App.getActivationPrefHelper().setHotspotPortraitSize(s);
            }
        }

    }

    private HotspotPortraitListenerImpl mHotspotPortraitListener;
	/**
	 * One overlay serves both orientations; which keys receive the result depends only on which
	 * listener was added before start.
	 */
	HotspotOverlay mHotspot;

	/**
	 * Application context, used for the locale, toasts, the overlay and summary updates.
	 */
	Context mContext;
	
	private ArrayList mAutoSummaryPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext,  App.getGeneralPrefHelper().getLanguage());
        
        // Set before inflating the XML so the preferences use the helper's file.
        getPreferenceManager().setSharedPreferencesName(ActivationPrefHelper.SHARED_PREFERENCES_NAME);
        
        addPreferencesFromResource(R.xml.pref_activation);
        
        
        // init has to run after inflation because it looks up the two select entries by key.
        init();
    }

    void init()
    {

        mHotspot = new HotspotOverlay(mContext);
        mHotspotPortraitListener = new HotspotPortraitListenerImpl(this);
        mHotspotLandscapeListener = new HotspotLandscapeListenerImpl(this);

        Preference p = findPreference(ActivationPrefHelper.KEY_PREF_SELECT_PORTRAIT_HOTSPOT);
        p.setOnPreferenceClickListener(this);
        p = findPreference(ActivationPrefHelper.KEY_PREF_SELECT_LANDSCAPE_HOTSPOT);
        p.setOnPreferenceClickListener(this);

        mAutoSummaryPrefs = new ArrayList();
        mAutoSummaryPrefs.add(ActivationPrefHelper.KEY_PREF_HAND_SLIDE_MIN_DURATION);

        // Fills the duration summary at creation, before any change is reported.
        for(Object keyStr : mAutoSummaryPrefs)
            onPrefChanged((String)keyStr);
    }


	@Override
    public void onResume() {
        super.onResume();
        // register listener
        App.getActivationPrefHelper().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister listener
        App.getActivationPrefHelper().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    public void onPrefChanged(String key) 
    {
        LogHelper.log("onPrefChanged : " + key);
    	if( mAutoSummaryPrefs.contains(key))
		{
			Preference pref = findPreference(key);
			App.getActivationPrefHelper().updatePreferenceSummary(mContext, pref, key);
		}

        // Runs after the generic summary update and overwrites it; the float cast turns a stored
        // 350 into the text "350.0 ms".
        if(key.equals(ActivationPrefHelper.KEY_PREF_HAND_SLIDE_MIN_DURATION))
        {
            int minHandDur = App.getActivationPrefHelper().getHandSlideMinDuration();
            Preference pref = findPreference(key);
            pref.setSummary((float)minHandDur+" ms");
        }
    }


	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

        if(key.equals(ActivationPrefHelper.KEY_PREF_SELECT_PORTRAIT_HOTSPOT))
        {

            // Editing the portrait rectangle is refused in landscape with a toast, and the click
            // is still reported as handled.
            if(DisplayHelper.isLandscape(mContext)) {
                MsgHelper.toastSlow(mContext, R.string.msg_pref_turnToPortraitMsg);
            }
            else {
                        Point pos = App.getActivationPrefHelper().getHotspotPortraitPos();
                Size size = App.getActivationPrefHelper().getHotspotPortraitSize();

                mHotspot.addListener(mHotspotPortraitListener);
                // Edit mode opens at the saved position and size; the listener added just before
                // decides which orientation's keys get the result.
                mHotspot.start(HotspotOverlay.MODE_EDIT, pos.x, pos.y,
                        size.width, size.height);
            }

             return true;
        }
        else if(key.equals(ActivationPrefHelper.KEY_PREF_SELECT_LANDSCAPE_HOTSPOT))
        {

            if(DisplayHelper.isPortrait(mContext)) {
                MsgHelper.toastSlow(mContext, R.string.msg_pref_turnToLandscapeMsg);
            }
            else {
                Point pos = App.getActivationPrefHelper().getHotspotLandscapePos();
                Size size = App.getActivationPrefHelper().getHotspotLandscapeSize();

                mHotspot.addListener(mHotspotLandscapeListener);
                mHotspot.start(HotspotOverlay.MODE_EDIT, pos.x, pos.y,
                        size.width, size.height);
            }

            return true;
        }

		// Any other key is left to default handling.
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
	        // Runs here because getView() only returns the view after it has been created.
	        ViewHelper.fixViewGroupRtl(mContext, getView());
	    }

}

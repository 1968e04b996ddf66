/*
 * Shows one framework fragment at a time in R.id.content: the general preferences first, then
 * sub-screens that loadSubScreen places over them on the back stack. The toolbar's up arrow and
 * the back key both pop that stack before the activity is left, and a back-stack listener puts the
 * settings title back once the stack is empty. The general fragment binds to GeneralPrefHelper's
 * file and keeps the summaries of three settings current. It recreates the activity when the
 * language or theme changes, and sends clicks to sub-screens, backup, restore or reset.
 */
package com.privenex.rapidos.prefs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.backup.BackupUtil;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings: the general settings (GeneralPrefHelper's file), with the way into the
 * activation, action feedback and UI screens, backup, restore and reset. The main menu and the
 * notification's Settings action open it.
 */
public class SettingsActivity extends AppCompatActivity {
	public static String TAG = SettingsActivity.class.getSimpleName();

	static public String KEY_PREF_ACTIVATION_SETTINGS = "prefActivationSettings";
	static public String KEY_PREF_ACTIONS_SETTINGS = "prefActionsSettings";
	static public String KEY_PREF_UI_SETTINGS = "prefUiSettings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locale and theme are applied before setContentView so that the layout is inflated with
		// them.
		AppHelper.setLocale(getApplicationContext(), App.getGeneralPrefHelper().getLanguage());
		AppUtil.applySettingsTheme(this);

		setContentView(R.layout.activity_fragment_wrapper);
		setupActionbar();

		// Back from a sub-screen gives the settings title back.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getFragmentManager().getBackStackEntryCount() == 0)
					setTitle(R.string.uiSettings_windowTitle_app);
			}
		});

		// After a recreation the fragment manager restores the screens itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.content, new GeneralSettingsFragment()).commit();
		}
	}

	private void setupActionbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The general title is set only when no sub-screen is on the back stack, so a sub-screen
		// restored after a recreation is not given it.
		if (getFragmentManager().getBackStackEntryCount() == 0)
			setTitle(R.string.uiSettings_windowTitle_app);
		// The up arrow behaves as back, so it also leaves a sub-screen before it leaves the
		// activity.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * The screens are framework fragments: back returns to the previous one before it leaves.
	 */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate())
			super.onBackPressed();
	}

	/**
	 * Shows a sub-screen over the general settings; back returns to them.
	 */
	void loadSubScreen(Fragment fragment, CharSequence title) {
		// The title is set here but not restored by the fragment on back; the back-stack listener
		// in onCreate does that once the stack empties.
		setTitle(title);
		getFragmentManager().beginTransaction()
				.replace(R.id.content, fragment)
				.addToBackStack(null)
				.commit();
	}


	/**
	 * The general settings screen, over the "general" file.
	 */
	public static class GeneralSettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener,
			Preference.OnPreferenceClickListener {

		private Context mContext;

		/**
		 * These are the keys whose summary is rebuilt from their current value; onPrefChanged
		 * ignores every other key.
		 */
		private ArrayList mAutoSummaryPrefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mContext = getActivity().getApplicationContext();
			AppHelper.setLocale(mContext, App.getGeneralPrefHelper().getLanguage());

			// Must come before addPreferencesFromResource, so the screen reads and writes
			// GeneralPrefHelper's file.
			getPreferenceManager().setSharedPreferencesName(GeneralPrefHelper.SHARED_PREFERENCES_NAME);
			addPreferencesFromResource(R.xml.pref_general);

			initLanguages();

			String[] clickKeys = { KEY_PREF_ACTIVATION_SETTINGS, KEY_PREF_ACTIONS_SETTINGS,
					KEY_PREF_UI_SETTINGS, GeneralPrefHelper.KEY_PREF_BACKUP,
					GeneralPrefHelper.KEY_PREF_RESTORE, GeneralPrefHelper.KEY_PREF_RESET_SETTINGS };
			// findPreference returns null for a key that pref_general does not declare, so each
			// key in clickKeys must exist in that resource.
			for (String key : clickKeys)
				findPreference(key).setOnPreferenceClickListener(this);

			mAutoSummaryPrefs = new ArrayList();
			mAutoSummaryPrefs.add(GeneralPrefHelper.KEY_PREF_LANGUAGE);
			mAutoSummaryPrefs.add(GeneralPrefHelper.KEY_PREF_THEME);
			mAutoSummaryPrefs.add(GeneralPrefHelper.KEY_PREF_NOTIFICATION_PRIORITY);

			// This fills the summaries once at creation; later changes reach them through
			// onSharedPreferenceChanged.
			for (Object keyStr : mAutoSummaryPrefs)
				onPrefChanged((String) keyStr);
		}

		/**
		 * The languages of R.array.prefLanguageValues, each shown by its own name.
		 */
		private void initLanguages() {
			ListPreference pref = (ListPreference) findPreference(GeneralPrefHelper.KEY_PREF_LANGUAGE);
			String[] values = getResources().getStringArray(R.array.prefLanguageValues);
			String[] entries = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				Locale locale = new Locale(values[i]);
				String name = locale.getDisplayLanguage(locale);
				// Each language is named in itself and capitalised under its own locale's rules,
				// so a value such as "de" shows as "Deutsch".
				entries[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
			}
			pref.setEntries(entries);
			pref.setEntryValues(values);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener is registered only while the fragment is resumed and is removed again
			// in onPause.
			App.getGeneralPrefHelper().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			App.getGeneralPrefHelper().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// This runs here because getView returns the preference list only after the view has
			// been created.
			ViewHelper.fixViewGroupRtl(mContext, getView());
		}

		public void onPrefChanged(String key) {
			if (mAutoSummaryPrefs.contains(key)) {
				Preference pref = findPreference(key);
				App.getGeneralPrefHelper().updatePreferenceSummary(mContext, pref, key);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			onPrefChanged(key);

			// A new language or theme rebuilds the screen with it.
			if (GeneralPrefHelper.KEY_PREF_LANGUAGE.equals(key) || GeneralPrefHelper.KEY_PREF_THEME.equals(key)) {
				// recreate rebuilds the whole activity, so SettingsActivity.onCreate sets the new
				// locale and theme before the screen is inflated again.
				getActivity().recreate();
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			SettingsActivity activity = (SettingsActivity) getActivity();

			if (key.equals(KEY_PREF_ACTIVATION_SETTINGS)) {
				// Each sub-screen takes the clicked preference's title, which loadSubScreen shows
				// in the toolbar.
				activity.loadSubScreen(new ActivationSettingsFragment(), preference.getTitle());
			} else if (key.equals(KEY_PREF_ACTIONS_SETTINGS)) {
				activity.loadSubScreen(new ActionsSettingsFragment(), preference.getTitle());
			} else if (key.equals(KEY_PREF_UI_SETTINGS)) {
				activity.loadSubScreen(new UiSettingsFragment(), preference.getTitle());
			} else if (key.equals(GeneralPrefHelper.KEY_PREF_BACKUP)) {
				BackupUtil.backup(mContext, getFragmentManager());
			} else if (key.equals(GeneralPrefHelper.KEY_PREF_RESTORE)) {
				BackupUtil.restore(mContext, getFragmentManager());
			} else if (key.equals(GeneralPrefHelper.KEY_PREF_RESET_SETTINGS)) {
				// Not listened to while the defaults are written, so the screen is rebuilt once.
				App.getGeneralPrefHelper().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				App.loadDefaultPrefs();
				// The new fragment reads the defaults, fills its summaries and registers its
				// listener again in onResume, so the unregistered listener here is not needed
				// afterwards.
				activity.recreate();
			}
			// Every click is reported as handled, including keys that match none of the branches
			// above.
			return true;
		}
	}
}

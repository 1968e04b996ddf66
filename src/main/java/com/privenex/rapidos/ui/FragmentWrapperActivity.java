/*
 * Hosts a single fragment, chosen by an integer passed in the launching intent, inside a toolbar
 * layout with a tinted status bar. onCreate applies the saved locale and theme, inflates the
 * layout, sets up the toolbar and loads the fragment, or finishes if no positive id was given. The
 * activity also owns an Upgrader that its fragments reach through getUpgrader. The Upgrader gets
 * the first chance at every activity result and is released in onDestroy.
 */
package com.privenex.rapidos.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.pro.Upgrader;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class FragmentWrapperActivity extends AppCompatActivity {
	public static String TAG = FragmentWrapperActivity.class.getSimpleName();

	/**
	 * Intent extra key; a missing extra reads as 0, which makes onCreate finish the activity.
	 */
	public static String KEY_FRAGMENT = "keyFragment";
	/**
	 * The only id that loadFragment maps to a real fragment, AboutFragment.
	 */
	public static Integer FRAGMENT_ABOUT = 1;


	/**
	 * Assigned at the end of onCreate and released in onDestroy.
	 */
	private Upgrader mUpgrader;
	private Context mContext;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

        // Locale and theme are applied before setContentView, so the inflated views pick up both.
        AppHelper.setLocale(mContext,App.getGeneralPrefHelper().getLanguage());
		AppUtil.applyTheme(this);
		
		
		setContentView(R.layout.activity_fragment_wrapper);
		
		int content = getIntent().getIntExtra(KEY_FRAGMENT,0);
		// Zero or a negative id means no fragment was requested. finish only schedules the close,
		// so the Upgrader below is still created and later released in onDestroy.
		if(content > 0){
			setupActionbar();
			loadFragment(content);
		} else {
			finish();
		}

		// The fragment transaction committed in loadFragment runs later, so the fragment's upgrade
		// button cannot be clicked before this assignment.
		mUpgrader =  new Upgrader(this);
        mUpgrader.setup();
 	}

    public Upgrader getUpgrader(){
		return mUpgrader;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.log(TAG, "onActivityResult");
		// The Upgrader sees each result first; only results it reports as unhandled fall through
		// to the default handling.
		if (!mUpgrader.handleActivityResult(requestCode,  resultCode,  data)){
			super.onActivityResult(requestCode,  resultCode,  data);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		LogHelper.log(TAG, "onResume");
	}


	@Override
	protected void onPause() {
		LogHelper.log(TAG, "onPause");
		super.onPause();
	}


	@Override
	protected void onDestroy() {
        super.onDestroy();
        mUpgrader.release();
    }
	
	private void setupActionbar() {
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(getResources().getString(R.string.app_name)); 
    	// The navigation icon acts like the back key; since loadFragment adds nothing to the back
    	// stack, this closes the activity.
    	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onBackPressed();
	        }
	    });
    	
    	// On API 19 and 20 SystemBarTintManager paints colorPrimary behind the status bar. From
    	// API 21 the window's status bar takes colorPrimaryDark directly. Below 19 the status bar
    	// is left unchanged.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
    	        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		int color = ThemeHelper.getColor(this, R.attr.colorPrimary);

    	    SystemBarTintManager tintManager = new SystemBarTintManager(this);
    	    tintManager.setStatusBarTintEnabled(true);
    	    tintManager.setStatusBarTintColor(color);
    	    

    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		int color = ThemeHelper.getColor(this, R.attr.colorPrimaryDark);
    		getWindow().setStatusBarColor(color);
    	}
	}

	
	private void loadFragment(int id){
		// Starts as a bare Fragment, so a positive id other than FRAGMENT_ABOUT still replaces the
		// content, just with a fragment that shows no view.
		Fragment fragment = new Fragment();

		// The Integer constant is unboxed here, so this compares values, not references.
		if(id == FRAGMENT_ABOUT){
			fragment = new AboutFragment();
		}
		
		getFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
		
	}
	
}

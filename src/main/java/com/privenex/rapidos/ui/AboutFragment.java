/*
 * Shows the about screen. It inflates the layout and binds each button and social icon to an
 * action: opening a web page, the store page, a feedback email, the upgrade flow or a licenses
 * dialog. It also adds a menu whose two items open other store pages. onCreate stores the
 * application context that every later callback uses, so it must run before onCreateView.
 * Upgrading goes through the hosting FragmentWrapperActivity, and the action bar title is replaced
 * once the host activity has been created.
 */
package com.privenex.rapidos.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.pro.ProHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.FeedbackHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.windows.WebDialog;

public class AboutFragment extends Fragment {
	String TAG = AboutFragment.class.getSimpleName();

	/**
	 * Application context captured in onCreate and passed to every helper call below; it stays
	 * null until onCreate has run, so no view code may run earlier.
	 */
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.log(TAG,"onCreate");
		mContext = getActivity().getApplicationContext();
		init();
	}

	private void init(){
		// Without this the framework never calls onCreateOptionsMenu for this fragment, so the
		// menu_about items would never appear.
		setHasOptionsMenu(true);
	}

	private void initView(View view){
		TextView title = (TextView)view.findViewById(R.id.app_title);

		Button rateButton = (Button)view.findViewById(R.id.rate);
		Button contactUsButton = (Button)view.findViewById(R.id.contact_us);
		Button showLegalNotices = (Button)view.findViewById(R.id.show_legal_notices);
		TextView version = (TextView)view.findViewById(R.id.tv_version);
		ImageView fb = (ImageView)view.findViewById(R.id.social_facebook);
		ImageView gp = (ImageView)view.findViewById(R.id.social_gplus);
		ImageView tw = (ImageView)view.findViewById(R.id.social_twitter);
		Button upgradePro = (Button)view.findViewById(R.id.upgrade);

        // The label is the version name prefixed with "v", so a version name of 1.2 shows as v1.2.
        version.setText("v"+ AppHelper.getVersionName(mContext));

        // Pro users only lose the button's visibility; the click listener below is still attached,
        // but a gone view cannot be clicked.
        if(App.isPro()){
            upgradePro.setVisibility(View.GONE);
        }

        // The cast inside assumes the host is FragmentWrapperActivity, which owns the Upgrader;
        // any other host makes the click throw ClassCastException.
        upgradePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentWrapperActivity)getActivity()).getUpgrader().upgrade();
            }
        });


        fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL( mContext, "www.facebook.com/examplevendor");
			}
		});

        gp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL( mContext, "plus.google.com/100000000000000000000");
			}
		});

        tw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL( mContext, "twitter.com/examplevendor");
			}
		});

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketHelper.showProductPage(mContext);
            }
        });

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackHelper.showSendEmailView(mContext, App.VENDOR_EMAIL,ProHelper.getAppTitle(mContext));
            }
        });

		showLegalNotices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLegalNotices();
			}
		});

		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after the host's onCreate, which installed the Toolbar as the support action bar
		// before loading this fragment, so getSupportActionBar is non-null here and the about
		// title replaces the app name set by the host.
		setupActionBar();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container,
				false);
		
		initView(rootView);
		// Applied to the whole inflated tree after the listeners are bound and before the view is
		// handed back to the framework.
		ViewHelper.fixViewGroupRtl(mContext,rootView);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_about, menu);
	}
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the two known items report handled; any other item takes whatever the
		// superclass returns.
		boolean handled = true;
	        
		int id = item.getItemId();
	    if (id == R.id.action_carpus) {
	    	MarketHelper.showProductPage( mContext, "com.privenex.carpus");
        } else if (id == R.id.action_digitcontrol) {
        	MarketHelper.showProductPage( mContext, "com.privenex.digitcontrol");
        } else {
        	handled = super.onOptionsItemSelected(item);
        }
	        
	     return handled;
	}
	
	
	private void showLegalNotices(){
		String title = ResHelper.getResString(mContext,R.string.uiAbout_action_legalNotices);
		// The licenses page is read from the app's assets, not fetched from the web.
		WebDialog webDialog = new WebDialog(mContext,title,"licenses.html",WebDialog.SRC_TYPE_ASSET);
		// getActivity returns null once the fragment is detached; the dialog is then built but
		// never shown.
		Activity context = getActivity();
		if(context != null)
			webDialog.show(context.getFragmentManager());
	}
	
	private void setupActionBar() {
		
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		actionBar.setTitle(getResources().getString(R.string.uiAbout_windowTitle));
		// Clearing the logo leaves only the title text in the action bar.
		actionBar.setLogo(null);
	}
	
	
}

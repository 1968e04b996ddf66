package com.privenex.rapidos;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.privenex.rapidos.edit.DrawGestureFragment;
import com.privenex.rapidos.edit.EditGestureFragment;
import com.privenex.rapidos.managedGestures.ManagedGesturesFragment;
import com.privenex.rapidos.prefs.SettingsActivity;
import com.privenex.rapidos.pro.Upgrader;
import com.privenex.rapidos.ui.FragmentWrapperActivity;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.tafEventControl.server.BaseServerManager;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.interfaces.CallbackListener;

import java.lang.ref.WeakReference;

/**
 * The launcher screen: a toolbar with the start switch and the main menu, over one fragment at a
 * time (the gesture list first).
 */
public class MainActivity extends AppCompatActivity {
	public static String TAG = MainActivity.class.getSimpleName();

	public static int FRAGMENT_MANAGED_GESTURES = 0;
	public static int FRAGMENT_CREATE_GESTURE = 1;
	public static int FRAGMENT_EDIT_GESTURE = 2;

	private Context mContext;
	private Upgrader mUpgrader;
	private SwitchCompat mStartSwitch;
	private Handler mUiHandler;

	// The manager and the async tasks hold these weakly, so they are kept here.
	private ServerStateListenerImpl mServerStateListener;
	private ServerCallback mServerCallback;

	// theme and language this activity was built with
	private String mTheme;
	private String mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		mUiHandler = new Handler();

		// Locale and theme are applied before setContentView so the inflated layout uses them.
		mLanguage = App.getGeneralPrefHelper().getLanguage();
		mTheme = App.getGeneralPrefHelper().getTheme();
		AppHelper.setLocale(mContext, mLanguage);
		AppUtil.applyTheme(this);

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mStartSwitch = (SwitchCompat) findViewById(R.id.sc_start);
		mStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onStartSwitchChanged(isChecked);
			}
		});

		mServerStateListener = new ServerStateListenerImpl(this);
		mServerCallback = new ServerCallback(this);
		App.getServerManager().addServerStateListener(mServerStateListener);

		// After a recreation the fragment manager restores the screens itself.
		if (savedInstanceState == null) {
			loadFragment(FRAGMENT_MANAGED_GESTURES, null, false);
		}

		mUpgrader = new Upgrader(this);
		mUpgrader.setup();
	}

	public Upgrader getUpgrader() {
		return mUpgrader;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.log(TAG, "onActivityResult");
		// The upgrader sees results first; only results it does not handle reach the fragments.
		if (!mUpgrader.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateStartSwitch();
	}

	/**
	 * Coming back from the settings: a new theme or language rebuilds the screen.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!mTheme.equals(App.getGeneralPrefHelper().getTheme())
				|| !mLanguage.equals(App.getGeneralPrefHelper().getLanguage())) {
			recreate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUpgrader.release();
	}

	/**
	 * Replaces the shown screen. args become the fragment's arguments.
	 */
	public void loadFragment(int id, Bundle args, boolean addToBackStack) {
		Fragment fragment;
		if (id == FRAGMENT_CREATE_GESTURE) {
			fragment = new DrawGestureFragment();
		} else if (id == FRAGMENT_EDIT_GESTURE) {
			fragment = new EditGestureFragment();
		} else {
			fragment = new ManagedGesturesFragment();
		}

		if (args != null)
			fragment.setArguments(args);

		// Without a back-stack entry of its own, the new screen takes the place of the one on top
		// of the back stack, so back, Accept and Cancel leave it for the screen below that one.
		if (!addToBackStack)
			addToBackStack = getFragmentManager().popBackStackImmediate();

		android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
				.replace(R.id.main_container, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The screens are framework fragments: back returns to the previous one before it leaves.
	 */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate())
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are in the group main_menu_group, which the other screens hide.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (id == R.id.action_about) {
			Intent intent = new Intent(this, FragmentWrapperActivity.class);
			intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only a change by the user reaches the server: when the switch is set to the state the
	 * server already has, nothing is sent.
	 */
	private void onStartSwitchChanged(boolean isChecked) {
		boolean started = App.getServerManager().isStarted();
		if (isChecked && !started) {
			App.getServerManager().startAsync(mServerCallback);
		} else if (!isChecked && started) {
			App.getServerManager().stopAsync(mServerCallback);
		}
	}

	private void updateStartSwitch() {
		mStartSwitch.setChecked(App.getServerManager().isStarted());
	}

	/**
	 * Server states and request results arrive on other threads; the switch is set on the UI
	 * thread.
	 */
	private void postUpdateStartSwitch() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateStartSwitch();
			}
		});
	}

	private static class ServerStateListenerImpl extends BaseServerManager.ServerStateListener {
		WeakReference outerPtr;

		ServerStateListenerImpl(MainActivity outer) {
			outerPtr = new WeakReference(outer);
		}

		@Override
		public void onStateChanged(int state) {
			LogHelper.log(TAG, "onStateChanged : " + state);
			MainActivity outer = (MainActivity) outerPtr.get();
			if (outer != null) {
				outer.postUpdateStartSwitch();
			}
		}
	}

	/**
	 * A start or stop that failed puts the switch back to the server's state.
	 */
	private static class ServerCallback extends CallbackListener {
		WeakReference outerPtr;

		ServerCallback(MainActivity outer) {
			outerPtr = new WeakReference(outer);
		}

		@Override
		public void onFinish(boolean success, Object data) {
			LogHelper.log(TAG, "server request finished : " + success);
			MainActivity outer = (MainActivity) outerPtr.get();
			if (outer != null) {
				outer.postUpdateStartSwitch();
			}
		}
	}
}

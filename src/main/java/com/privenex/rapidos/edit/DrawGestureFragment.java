/*
 * Lets the user draw a stroke gesture on an overlay pad, then either hands it back to an editor or
 * saves it as a new gesture bound to an action. A sticky CreateGestureEvent, received while the
 * fragment is resumed, sets the mode, id and starting gesture, and the saved state carries these
 * across recreation. Accepting in edit mode posts a sticky GestureCreatedEvent and goes back. In
 * any other mode the action dialog calls onItemSelected, which may open the action's settings and
 * continue in onParamsChanged. Both of those paths store a GestureEntity in the gesture database
 * and register it with the gesture library, then either go back or open the edit screen.
 */
package com.privenex.rapidos.edit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.actions.ActionSelectorDialog;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.events.CreateGestureEvent;
import com.privenex.rapidos.events.DrawGestureSavedStateEvent;
import com.privenex.rapidos.events.GestureCreatedEvent;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.pro.Upgrader;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.ruic.listDialog.DefaultListDialog;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

public class DrawGestureFragment extends Fragment implements
            GestureOverlayView.OnGesturePerformedListener, Action.ParamsListener
                , DefaultListDialog.ItemSelectionListener
{
	public static String TAG = DrawGestureFragment.class.getSimpleName();

	GestureOverlayView mGesturePad;

	StrokeGesture mGesture;
    private Context mContext;

	ActionSelectorDialog mActionSelectorDialog;
    Action mAction;

	/**
	 * Mode values: with MODE_EDIT, accepting returns the drawing to the caller; any other mode
	 * picks an action and saves a new entity.
	 */
	public static int MODE_CREATE = 0;
	public static int MODE_EDIT = 1;

    int mGestureId;

	private int mMode;

	// Keys of the saved state, so a recreated screen keeps its mode, id and gesture.
	static String ARG_MODE = "argMode";
	static String ARG_GESTURE_ID = "argGestureId";
	static String ARG_GESTURE = "argGesture";

	/**
	 * These flags are static so they survive the activity recreation caused by forcing portrait.
	 * Only the instance created after that rotation sets mUnlockScreen, so only its onDestroy
	 * restores the orientation.
	 */
	static boolean mIsScreenLocked = false;
    static boolean mUnlockScreen = false;

	Handler mUiHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		LogHelper.log(TAG, " start onCreate");
        mContext = getActivity().getApplicationContext();

        // Example: opened in landscape, the request for portrait recreates the activity. In the
        // new instance isLandscape is false and mIsScreenLocked is still true, so mUnlockScreen
        // becomes true.
        if ( DisplayHelper.isLandscape( mContext ) ){
            mIsScreenLocked = true;
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }else if ( mIsScreenLocked){
            mUnlockScreen = true;
        }
		super.onCreate(savedInstanceState);

		// Defaults come first and the saved state then overrides mode, id and gesture, so a
		// recreated screen does not fall back to MODE_EDIT.
		loadDefaults();
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt(ARG_MODE);
			mGestureId = savedInstanceState.getInt(ARG_GESTURE_ID);
			mGesture = savedInstanceState.getParcelable(ARG_GESTURE);
		}
        init();
	}

	void init() {
		setHasOptionsMenu(true);
	}

	void loadDefaults() {
        mGesture = new StrokeGesture();

        mMode = MODE_EDIT;
		mActionSelectorDialog = new ActionSelectorDialog();

	}

    public void onEvent(DrawGestureSavedStateEvent event)
    {
        LogHelper.log("onEvent DrawGestureSavedStateEvent : ");
    }
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The create event is consumed once, so a recreated screen gets its mode, id and the
		// gesture on the pad from here.
		state.putInt(ARG_MODE, mMode);
		state.putInt(ARG_GESTURE_ID, mGestureId);
		if (mGesturePad.getGesture() != null)
			mGesture = StrokeGesture.createStrokeGesture(mGesturePad.getGesture());
		state.putParcelable(ARG_GESTURE, mGesture);
	}

	/**
	 * Delivered during registerSticky in onResume, before the layout listener puts mGesture on the
	 * pad, so the pad shows the gesture carried by the event.
	 */
	public void onEvent(CreateGestureEvent event)
	{
        LogHelper.log("onEvent CreateGestureEvent : ");

		mGesture = event.getOldGesture();
		mGestureId = event.getId();
        mMode = event.getMode();

		EventBus.getDefault().removeStickyEvent(event);

	}


	/**
	 * Forwarded to the action so that a settings UI it started from this fragment receives its
	 * result. mAction is set only when the chosen action has params.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ( mAction != null )
			mAction.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
    }


	@Override
	public void onResume() {
		super.onResume();
		LogHelper.log(TAG, "onResume");

		// Sticky registration delivers a CreateGestureEvent that was posted before this fragment
		// existed. Without such an event, the mode stays MODE_EDIT from loadDefaults, or the one
		// restored from the saved state.
		EventBus.getDefault().registerSticky(this);


		// Waits until the pad is laid out. The listener removes itself, so it runs once per
		// onResume.
		mGesturePad.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mGesturePad.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						// show the current gesture once the pad is laid out
						if (mGesture != null)
                            mGesturePad.setGesture(mGesture.exportToGoogleGesture());
                    }
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here limits event delivery to the period in which the fragment is resumed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Only the instance created after the forced portrait rotation resets the orientation and
        // the static flags. The first instance's onDestroy during that rotation skips this block.
        if ( mUnlockScreen ) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mIsScreenLocked = false;
            mUnlockScreen = false;
        }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_create_gesture,
				container, false);

		initView(rootView);
        ViewHelper.fixViewGroupRtl(mContext, rootView);
		return rootView;
	}

	private void initView(View rootView) {

		mGesturePad = (GestureOverlayView) rootView
				.findViewById(R.id.gesture_pad);
		// A very long fade offset keeps drawn strokes on the pad instead of fading them out.
		mGesturePad.setFadeOffset(216000000);
		mGesturePad.addOnGesturePerformedListener(this);
        mGesturePad.setGestureStrokeAngleThreshold(90.0f);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.uiCreateGesture_windowTitle);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        // Hides the activity's main menu group, so only the accept, clear and cancel items of the
        // create menu show.
        menu.setGroupVisible(R.id.main_menu_group, false);
		inflater.inflate(R.menu.menu_create, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();
		if (id == R.id.action_accept) {
			onAccept();
		} else if (id == R.id.action_clear) {
			onClear();
		} else if (id == R.id.action_cancel) {
			onCancel();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void onClear(){
        mGesturePad.cancelClearAnimation();
		mGesturePad.clear(true);
    }
	private void onCancel(){
		quit();
	}

	private void onAccept() {
		// in edit mode hand the drawn gesture back, otherwise let the user pick an action
		if (mMode == MODE_EDIT) {

            // An empty pad posts nothing, so the receiver keeps its previous gesture, but the
            // screen still closes. The event is sticky, so it stays available until the receiving
            // screen registers.
            if(mGesturePad.getGesture() !=null){
                mGesture = StrokeGesture.createStrokeGesture(mGesturePad.getGesture());
                EventBus.getDefault().postSticky(new GestureCreatedEvent(mGestureId, mGesture));
            }

			quit();
		} else {
			// The dialog reports the chosen action back through onItemSelected.
			mActionSelectorDialog.show(getActivity(), this);
		}
	}

    private void quit(){
        // Leaves through the activity's back handling, returning to the previous screen.
        getActivity().onBackPressed();
    }


    // the drawn gesture is read from the pad on accept
	public void onGesturePerformed(GestureOverlayView overlay,
			Gesture gestureData) {
	}


    /**
     * Guards the dialog and params callbacks, which can arrive after the activity is gone or while
     * it is finishing.
     */
    private boolean isActivityAvailable(){
        Activity activity = getActivity();
        if ( activity != null && ! activity.isFinishing() ){
            return true;
        }
        return false;
    }

    /**
     * Completes the create path for an action with params. It uses the mAction and mGesture set in
     * onItemSelected, now holding the params that the settings UI produced.
     */
    @Override
    public void onParamsChanged() {

        if ( ! isActivityAvailable())
            return;

        GestureEntity entity = new GestureEntity();
        entity.setActionId(mAction.getId());

        entity.setActionParams(mAction.paramsToString());
        entity.setStrokeGesture(mGesture.unparse());

        // If checkForEnable fails, the gesture is stored disabled and the edit screen opens;
        // otherwise it is stored enabled and the screen closes.
        if ( ! EditGestureFragment.checkForEnable(mContext, mGesture, mAction, false) ) {
            editGesture(entity, mGesture );
        } else {
            validateGesture(entity, mGesture );
        }
    }

    @Override
    public void onItemSelected(Entry item) {

        if ( ! isActivityAvailable())
            return;

        Action action = App.getActionManager().getAction(item.getId());
        StrokeGesture gesture = null;
        // An empty pad still yields an entity, with an empty StrokeGesture.
        if ( mGesturePad.getGesture() != null ) {
            gesture = StrokeGesture.createStrokeGesture(mGesturePad.getGesture());
        }else {
            gesture = new StrokeGesture();
        }

        Upgrader.UpgradeCallback upgradeCallback = ((MainActivity) getActivity()).getUpgrader().getUpgradeCallback();

        // When the pro check fails, nothing is stored and the screen closes.
        if ( EditGestureFragment.checkProRestriction( getActivity() , upgradeCallback) ) {
            GestureEntity entity = new GestureEntity();
            entity.setStrokeGesture(gesture.unparse());
            entity.setActionId(action.getId());

            // Actions with params are saved later, in onParamsChanged, once their settings UI
            // reports. The listener registration and these fields carry the state to that call.
            if ( action.hasParams() ) {
                mAction = action;
                mGesture = gesture;
                mGestureId = entity.getId();
                action.addParamsListener(this);

                action.showSettingsUi( this);
            }else {
                if ( EditGestureFragment.checkForEnable(mContext, gesture, action, false )  ) {
                    validateGesture( entity, gesture );
                }else {
                    editGesture(entity , gesture);
                }
            }
        }else {
            quit();
        }

    }

	/**
	 * Stores the entity enabled, registers it with the library under its id, then goes back.
	 */
	private void validateGesture( GestureEntity entity , StrokeGesture gesture ){
        entity.setEnabled(true);
        App.getGestureDB().add(entity);
        updateGestureLibrary( entity.getId(), gesture);

        quit();
    }

    /**
     * Stores the entity disabled and opens the edit screen on its id instead of going back.
     */
    private void editGesture( GestureEntity entity , StrokeGesture gesture  ){
        entity.setEnabled(false);
        App.getGestureDB().add(entity);
        updateGestureLibrary( entity.getId(), gesture);

        Bundle bundle = new Bundle();
        bundle.putInt(EditGestureFragment.ARG_GESTURE_ID, entity.getId() );

        ((MainActivity) getActivity()).loadFragment(MainActivity.FRAGMENT_EDIT_GESTURE, bundle, false );

    }

    /**
     * The library keys gestures by the entity id as a string; for example, id 7 becomes "7".
     * Gestures that fail checkForOperation stay in the database but are not added to the library.
     */
    private void updateGestureLibrary( int id, StrokeGesture gesture ){
        if ( GestureLibrary.i().checkForOperation( gesture) ){
            GestureLibrary.i().addGesture( id+"",  gesture);
        }
    }

}

/*
 * Lets the user draw a stroke gesture on a GestureOverlayView and hands the result back over the
 * EventBus. The starting gesture is a new StrokeGesture. It is replaced by one restored from the
 * saved-instance Bundle, and then by a sticky CreateGestureEvent delivered when onResume
 * registers. Once the pad is laid out, that gesture is drawn onto it. Accepting converts the pad's
 * drawing to a StrokeGesture, posts it as a sticky GestureCreatedEvent and presses back. Two
 * static flags, shared across instances, track whether landscape was forced to portrait so that a
 * recreated instance can release the lock.
 */
package com.privenex.rapidos.edit;

import android.app.Fragment;
import android.content.Context;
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

import com.privenex.rapidos.R;
import com.privenex.rapidos.events.CreateGestureEvent;
import com.privenex.rapidos.events.GestureCreatedEvent;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

public class CreateGestureFragment extends Fragment  implements
        GestureOverlayView.OnGesturePerformedListener
{

    public static String TAG = CreateGestureFragment.class.getSimpleName();

    GestureOverlayView mGesturePad;

    StrokeGesture mGesture;
    public static String ARG_GESTURE = "argGesture";

    /**
     * Set when an instance forces portrait; it is static so the flag survives the fragment being
     * recreated by that rotation.
     */
    static boolean mIsScreenLocked =false;
    /**
     * Set by an instance created in portrait while the lock is active, telling its onDestroy to
     * restore the orientation.
     */
    static boolean mUnlockScreen = false;

    private Context mContext;

    Handler mUiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG," start onCreate");

        mContext = getActivity().getApplicationContext();

        // Force portrait while drawing; the lock is released in onDestroy
        if (DisplayHelper.isLandscape(mContext)){
            mIsScreenLocked = true;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            // This branch is reached by the recreated fragment after the forced rotation, so that
            // instance becomes the one that later unlocks.
            if (mIsScreenLocked)
                mUnlockScreen = true;
        }

        super.onCreate(savedInstanceState);

        // Must run before the restore step so that a missing or null saved gesture still leaves
        // mGesture non-null, which the layout listener in onResume dereferences.
        loadDefaults();

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_GESTURE)){
            StrokeGesture savedGesture = savedInstanceState.getParcelable(ARG_GESTURE);
            if (savedGesture != null)
                mGesture = savedGesture;
        }

        init();

    }

    void init(){
        setHasOptionsMenu(true);
    }

    void loadDefaults(){
        mGesture = new StrokeGesture();
    }

     /**
      * Called during registerSticky when a sticky CreateGestureEvent exists; removing it keeps it
      * from overwriting the user's edits on the next resume.
      */
     public void onEvent(CreateGestureEvent event) {
        LogHelper.log("onEvent CreateGestureEvent : ");
        mGesture = event.getOldGesture();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG,"onResume");
        EventBus.getDefault().registerSticky(this);
        // Setting the gesture waits for the pad's layout pass, and the listener removes itself so
        // it fires once per resume.
        mGesturePad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mGesturePad.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                mGesturePad.setGesture(mGesture.exportToGoogleGesture());
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with registerSticky in onResume so events are delivered only while the fragment is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the instance flagged in onCreate restores the unspecified orientation and resets
        // both static flags for the next use.
        if (mUnlockScreen){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mIsScreenLocked = false;
            mUnlockScreen = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored when the pad is empty, so onCreate then falls back to the default
        // empty StrokeGesture.
        if (mGesturePad.getGesture()  != null) {
            mGesture = StrokeGesture.createStrokeGesture(mGesturePad.getGesture());
            outState.putParcelable(ARG_GESTURE, mGesture);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Assign views
        View rootView = inflater.inflate(R.layout.fragment_create_gesture, container,
                false);

        initView(rootView);

        ViewHelper.fixViewGroupRtl(mContext,rootView);

        return rootView;

    }

    private void initView(View rootView){
        mGesturePad = (GestureOverlayView) rootView.findViewById(R.id.gesture_pad);
        // Keep the drawn gesture visible instead of fading it out
        mGesturePad.setFadeOffset(3600*60*1000);
        mGesturePad.addOnGesturePerformedListener(this);
        mGesturePad.setGestureStrokeAngleThreshold(90);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.setGroupVisible(R.id.main_menu_group, false);
        // The main menu group is hidden before menu_create is added so its items don't show next
        // to accept and clear.
        inflater.inflate(R.menu.menu_create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean handled = false;

        if (id == R.id.action_accept) {
            onAccept();
            handled = true;
        } else if (id == R.id.action_clear) {
            onClear();
            handled = true;
        }

        // Ids other than accept and clear fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    private void onClear(){
        // Any running fade is stopped before an animated clear is started.
        mGesturePad.cancelClearAnimation();
        mGesturePad.clear(true);
    }

    private void onAccept(){
        // With nothing drawn no event is posted, but the fragment still closes through the back
        // press.
        if (mGesturePad.getGesture()  != null) {
            mGesture = StrokeGesture.createStrokeGesture(mGesturePad.getGesture());
            // Posted sticky so a receiver that registers after this fragment closes still gets the
            // new gesture.
            EventBus.getDefault().postSticky(new GestureCreatedEvent(-1, mGesture));
        }
        getActivity().onBackPressed();

    }

    /**
     * Required by the listener interface; it does nothing, so drawn strokes simply stay on the pad
     * until accept or clear.
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
    }
}

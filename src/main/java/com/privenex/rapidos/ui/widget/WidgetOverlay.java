/*
 * Manages a floating widget drawn through the base class's Overlayor. show builds an empty
 * FrameLayout as the draggable content plus left and right pinned images, configures the
 * Overlayor, places it at the saved position and pins it; hide reverses this and drops the views.
 * A mutex guards the showing flag, so repeated show or hide calls do nothing until the state
 * changes. Nested listener classes hold the overlay only weakly and route Overlayor events and
 * preference changes back to it. The pinned images' alpha follows the transparency preference and
 * becomes opaque while touched.
 */
package com.privenex.rapidos.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.prefs.UiPrefHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WidgetOverlay extends WidgetOverlayBase {

    private static String TAG = WidgetOverlay.class.getSimpleName();
    private ViewGroup mWidget;
    private ImageView mRightPinnedView;
    private ImageView mLeftPinnedView;
    private PinnedViewTouchListener mPinnedViewTouchListener;
    private OverlayorListener mOverlayorListener;
    PrefsListener mPrefsListener;
    /**
     * Bound to the main looper so pinOnUi can be called from any thread.
     */
    private Handler mUiHandler;

    /**
     * True from the end of a show until the next hide; written only while holding mShowMutex.
     */
    private volatile boolean mIsShowing = false;
    private Object mShowMutex;

    //singleton
    private static WidgetOverlay sInstance;

    /**
     * Lazily builds the shared instance with the application context; synchronized so concurrent
     * first calls create just one. The constructor is public, so further instances can still be
     * made directly.
     */
    public static synchronized WidgetOverlay i() {
        if (null == sInstance) {
            sInstance = new WidgetOverlay(App.getContext());
        }
        return sInstance;
    }

    public WidgetOverlay(Context context) {
        super(context);
        init();
    }

    private void init(){

        mUiHandler = new Handler(Looper.getMainLooper());
        mShowMutex = new Object();

        mIsShowing = false;

        // These listeners are built once and reused across every show and hide cycle; each holds
        // this overlay through a WeakReference.
        mPinnedViewTouchListener = new PinnedViewTouchListener(this);

        mOverlayorListener = new OverlayorListener(this);
        mPrefsListener = new PrefsListener(this);
    }

    @Override
    public void pinOnUi(){
        // Posting to the main looper makes pin run on the UI thread whatever thread calls this.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                mOverlayor.pin();
            }
        });


    }

    /**
     * Re-reads the transparency pref and applies it to both pinned images. Reached through
     * PrefsListener only between show and hide; after hide both view fields are null.
     */
    public void updatePinnedWidgetAlpha(){
        float alpha = getPinnedViewAlpha(false);

        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);
    }

    public boolean isShowing(){
        synchronized (mShowMutex){
            return mIsShowing;
        }
    }

    @Override
    public void show(){

        synchronized (mShowMutex){
            // A second show while already showing returns early, so the views and Overlayor setup
            // are never duplicated.
            if(mIsShowing == true) return ;
            
            // Views are rebuilt on each show because hide sets them to null.
            setupPinnedViews();
            setupWidgetView();

            List<View> dragHandles = new ArrayList<View>();
            // The widget itself is the only view registered as a drag handle.
            dragHandles.add(mWidget);

            mOverlayor.setDragHandles(dragHandles);

            mOverlayor.enableRemoveOverlay(true);

            mOverlayor.setContentView(mWidget);

            mOverlayor.setRightPinnedView(mRightPinnedView);
            mOverlayor.enableRightPinning(true);

            mOverlayor.setLeftPinnedView(mLeftPinnedView);
            mOverlayor.enableLeftPinning(true);
            mOverlayor.setPinnedViewTouchListener(mPinnedViewTouchListener);

            mOverlayor.setLeftPinSensitivity(0.05f);
            mOverlayor.setRightPinSensitivity(0.15f);

            mOverlayor.addListener(mOverlayorListener);

            Point pos = App.getUiPrefHelper().getWidgetPos();
            // Position saved by onPreHide during the previous hide, so the widget reappears where
            // it was left.
            mOverlayor.show(pos.x,pos.y);

            mOverlayor.pin();

            // Registered last here and removed first in hide, so pref changes only reach the
            // pinned views while they exist.
            App.getUiPrefHelper().addPrefsListener(mPrefsListener);
            mIsShowing = true;
        }
    }

    @Override
    public void hide(){
        synchronized (mShowMutex){

            if(mIsShowing){
                // Unregistered before the views are nulled below, so a later pref change cannot
                // touch them.
                App.getUiPrefHelper().removePrefsListener(mPrefsListener);
                mOverlayor.hide();
                // The Overlayor is released on every hide; the next show configures it again from
                // scratch.
                mOverlayor.release();

                mWidget = null;
                mRightPinnedView = null;
                mLeftPinnedView = null;
                mIsShowing = false;
            }
        }
    }

    private void onPrefChanged(String key){
        if(key.equals( UiPrefHelper.KEY_PREF_WIDGET_TRANSPARENCY)){
            updatePinnedWidgetAlpha();
        }
    }

    /**
     * With forceOpaque the alpha is fully opaque (1). Otherwise the transparency pref is capped
     * at 70: a pref of 85 gives 0.70, and a pref of 40 gives 0.40.
     */
    private float getPinnedViewAlpha(boolean forceOpaque){
        float alpha;

        if(forceOpaque){
            alpha = 1;
        }
        else{
            int v = App.getUiPrefHelper().getWidgetTransparency();
            if(v >= 70)
                v = 70;
            alpha = v /100f;
        }

        return alpha;
    }

    void setupPinnedViews(){
        float alpha = getPinnedViewAlpha(false);

        mRightPinnedView = new ImageView(getContext());
        mRightPinnedView.setImageResource(R.drawable.ic_widget_right_pinned);

        ViewHelper.setViewAlpha(mRightPinnedView,alpha);

        mLeftPinnedView= new ImageView(getContext());
        mLeftPinnedView.setImageResource(R.drawable.ic_widget_left_pinned);

        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
    }

    void setupWidgetView(){

        // An empty FrameLayout; nothing is added to it here.
        mWidget = new FrameLayout(getContext());
    }
    /**
     * Receives Overlayor lifecycle events; if the overlay has been garbage collected, each event
     * is ignored.
     */
    private static class OverlayorListener extends Overlayor.OverlayorListener{

        WeakReference outerPtr = null;

        public OverlayorListener(WidgetOverlay aOuter){
            super();
            outerPtr = new WeakReference( aOuter);
        }


        @Override
        public void onPreHide(){
            WidgetOverlay outer = (WidgetOverlay)outerPtr.get();
            if (outer != null) {
                // Saves the position just before hiding so the next show restores it.
                Point pos = outer.mOverlayor.getPosition();
                App.getUiPrefHelper().setWidgetPos(pos);
            }
        }

        @Override
        public void onUnpin(){
            WidgetOverlay outer = (WidgetOverlay)outerPtr.get();
            if (outer != null) {
                // Activate the server
                if(outer.mOverlayor.isVisible()){
                    App.getServerManager().activateAsync(null);
                }
            }
        }

        @Override
        public void onPostHide(){
            WidgetOverlay outer = (WidgetOverlay) outerPtr.get();
            if (outer != null) {
                // Takes the same mutex that isShowing and hide take. Java monitors are reentrant,
                // so the nested locking cannot deadlock, and the check and the hide run as one
                // step.
                synchronized (outer.mShowMutex) {
                    // We hide the Overlayor after it is completely hidden (removed) from the
                    // screen
                    if (outer.isShowing())
                        outer.hide();
                }
            }
        }


        @Override
        public void onRemove(){
            WidgetOverlay outer = (WidgetOverlay)outerPtr.get();
            if (outer != null) {
                // hide checks mIsShowing itself, so a remove after the overlay is already hidden
                // changes nothing.
                outer.hide();
            }
        }
    }

    /**
     * Forwards preference changes to the overlay; it is registered only between show and hide.
     */
    private static class PrefsListener extends BasePrefsHelper.PrefsListener {


        WeakReference outerPtr = null;

        public PrefsListener(WidgetOverlay aOuter){
            super();
            outerPtr = new WeakReference(aOuter);
        }

        @Override
        public void onPrefChanged(String key){
            WidgetOverlay outer = (WidgetOverlay)outerPtr.get();

            if(outer != null){
                outer.onPrefChanged(key);
            }
        }

    }

    /**
     * Attached to both pinned views through the Overlayor in show.
     */
    static class PinnedViewTouchListener implements View.OnTouchListener {
        WeakReference outerPtr = null;

        public PinnedViewTouchListener(WidgetOverlay aOuter){
            outerPtr = new WeakReference(aOuter);
        }

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            WidgetOverlay outer = (WidgetOverlay) outerPtr.get();
            if(outer != null){

                // Pressing makes the touched pinned image fully opaque; up, cancel or outside
                // returns it to the alpha derived from the transparency pref.
                if(me.getAction() == MotionEvent.ACTION_DOWN){
                    ViewHelper.setViewAlpha(v,outer.getPinnedViewAlpha(true));
                }
                else if(me.getAction() == MotionEvent.ACTION_UP
                        || me.getAction() ==  MotionEvent.ACTION_CANCEL
                        || me.getAction() == MotionEvent.ACTION_OUTSIDE
                        ){

                    ViewHelper.setViewAlpha(v,outer.getPinnedViewAlpha(false));
                }
            }
            // Not consuming the event so it propagates to the Overlayor
            return false;
        }
    }

}

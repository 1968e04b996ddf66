/*
 * Singleton that shows a full-screen drawing pad through an Overlayor and hands back the last
 * drawn gesture. The OnUi methods post show, hide and clear to the main looper, so callers on any
 * thread reach the views on the UI thread. show builds a new GesturePadView each time and styles
 * it from UI preferences. After a hide, the listener releases the Overlayor and drops the view, so
 * getGesture returns null whenever the pad isn't showing.
 */
package com.privenex.rapidos.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.os.Handler;
import android.os.Looper;

import com.privenex.rapidos.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.ui.components.overlayor.Overlayor;

import java.lang.ref.WeakReference;

public class GesturePadOverlay
{
	private static String TAG  = GesturePadOverlay.class.getSimpleName();

    private volatile boolean mIsShowing  = false;
    private Handler mUiHandler;
	/**
	 * Guards mIsShowing so that show and hide can't change it at the same time. Both act only on a
	 * real state change, so repeated calls do nothing.
	 */
	private Object mShowMutex;
    protected Overlayor mOverlayor;
    private OverlayorListener mOverlayorListener;
    private Context mContext;
    private GesturePadView mPadView;


	private static GesturePadOverlay sInstance;
	public static synchronized GesturePadOverlay i() {
		if (sInstance == null) {
			sInstance = new GesturePadOverlay(App.getContext());
	    }
	    return sInstance;
	}

	public GesturePadOverlay(Context context) {
		mContext = context;

        init();        
    }

    private void init() 
    {
    	mOverlayor = new Overlayor(mContext);
    	mUiHandler = new Handler(Looper.getMainLooper());
    	mShowMutex = new Object();
    	mOverlayorListener = new OverlayorListener(this);
    	mOverlayor.addListener(mOverlayorListener);
	}

	/**
	 * isShowing is checked when the posted task runs, not when it is posted, so a pad hidden in
	 * the meantime is left alone.
	 */
	public void clearOnUi() {
		mUiHandler.post( new Runnable() {
			@Override
			public void run() {
				if (isShowing())
                	mPadView.clear();
			}
		});
	}

    public Gesture getGesture() 
	{
		return !isShowing()? null : mPadView.getGesture();
	}

    public void showOnUi() {
		mUiHandler.post( new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	public void show() {
		synchronized(mShowMutex) {
			if (!mIsShowing) {
				setupPadView();
				mOverlayor.setContentView(mPadView);
				mOverlayor.enableFullscreen(true);
				mOverlayor.enableFocus(true);
				mOverlayor.show(0, 0);
				mIsShowing = true;
	        }	
		}
	}

	public void hideOnUi() {
		mUiHandler.post( new Runnable() {
			@Override
			public void run() {
				hide();
			}
		});
	}

	public void hide() {
		synchronized(mShowMutex) {
	        if (mIsShowing) {
				mOverlayor.hide();
				mIsShowing = false;
	        }
		}
	}

	public boolean isShowing() {
		synchronized(mShowMutex) {
    		return mIsShowing;
    	}
    }
    
	protected void setupPadView() {
		LogHelper.log(TAG, "setupPadView");
		mPadView = new GesturePadView(mContext, mOverlayor);		
		// Background
		mPadView.setBackgroundColor(App.getUiPrefHelper().getGesturePanelBackgroundColor());

		// GestureColor
		mPadView.setGestureColor(App.getUiPrefHelper().getGesturePanelStrokeColor());

		// Transparency is a percentage, so 80 becomes 0.8. GesturePadView applies this alpha only
		// to its background view, which leaves the strokes unaffected.
		mPadView.setAlpha(App.getUiPrefHelper().getGesturePanelTransparency() / 100.0f);
	}
   
	/**
	 * Holds the overlay weakly so the Overlayor's listener doesn't keep it alive, and each
	 * callback returns early once the overlay has been collected.
	 */
	private static class OverlayorListener extends Overlayor.OverlayorListener {
		WeakReference outerPtr;
				
		public OverlayorListener(GesturePadOverlay outer) { 
			outerPtr = new WeakReference(outer); 
		}

		/**
		 * Runs after hiding: it turns off the cancel target, releases the Overlayor and drops the
		 * view, so the next show starts with a new view.
		 */
		@Override
		public void onPostHide() {
			GesturePadOverlay outer = (GesturePadOverlay) outerPtr.get();
			if (outer == null) return;

			LogHelper.log(TAG, "onPostHide");
			if (outer.mPadView != null) {
				outer.mPadView.enableCancelOverlay(false);			
			}
			outer.mOverlayor.release();
			outer.mPadView = null;
		}
				
		@Override
		public void onScreenRotation() {
			LogHelper.log(TAG, "onScreenRotation");
			GesturePadOverlay outer = (GesturePadOverlay) outerPtr.get();
			if (outer == null) return;
		}

		@Override
		public void onContentViewVisibilityChange(boolean isVisible) {
			LogHelper.log(TAG, "onContentViewVisibilityChange " + isVisible);
			GesturePadOverlay outer = (GesturePadOverlay) outerPtr.get();
			if (outer == null) return;
			
			if (outer.mPadView != null) {
				outer.mPadView.enableCancelOverlay(isVisible);			
			}
		}

		
	};	
}

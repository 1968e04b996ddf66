/*
 * Full-screen pad that wraps an inflated layout holding a background view and a platform
 * GestureOverlayView. When a gesture is finished, it is kept as the last gesture and the server
 * manager is asked to process it. Tapping the pad, tapping the cancel target or pressing back asks
 * the server manager to deactivate instead. While a stroke is drawn, the touch point is tested
 * against the cancel target, and a stroke released over it is cancelled. The color and alpha
 * setters act on the inner views, not on this FrameLayout.
 */
package com.privenex.rapidos.gesture;

import android.content.Context;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.components.overlayor.CancelOverlay;
import com.privenex.taflib.ui.components.overlayor.Overlayor;

public class GesturePadView extends FrameLayout implements GestureOverlayView.OnGestureListener, GestureOverlayView.OnGesturePerformedListener{
	
	private static String TAG = GesturePadView.class.getSimpleName();

	protected Context mContext;
	private ViewGroup mBgView;
	private GestureOverlayView mGesturePad;
	private ViewGroup mRootView;
	private Gesture mLastGesture;
	private int mBackgroundColor, mGestureColor;

	private float mAlpha;
	boolean mEnableCancelOverlay;
	private CancelOverlay mCancelOverlay;
	private Object mVisibilityMutex;
	private Overlayor mOverlayor;


	public GesturePadView(Context context, Overlayor overlayor) {
		super(context);
		mContext = context;
		mOverlayor = overlayor;
		init();
	}

	private void init() {

		// Defaults are set before initView so that setupView applies a transparent background,
		// black strokes and full opacity until the owner overrides them.
		mEnableCancelOverlay = false;
		
		mCancelOverlay = new CancelOverlay(mContext);
		
		mVisibilityMutex = new Object();
		
		mBackgroundColor = Color.TRANSPARENT;
		mGestureColor = Color.BLACK;
		mAlpha = 1.0f;
		
		initView();
		setFocusableInTouchMode(true);
	}
	/**
	 * The overlay toggles this as its content becomes visible or hidden. The click listener is
	 * cleared on hide, so the hidden target keeps no handler.
	 */
	public void enableCancelOverlay(boolean enabled) {
		mEnableCancelOverlay = enabled;
		if (enabled) {
			mCancelOverlay.show();
			mCancelOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App.getServerManager().deactivateAsync(null);
				}
			});
		} else {
			mCancelOverlay.setOnClickListener(null);
			mCancelOverlay.hide();
		}
	}

	public void clear()
	{
		LogHelper.log(TAG,"clear gesture");
		mGesturePad.clear(true);
	}

	public Gesture getGesture() 
	{
		return mLastGesture;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		mBackgroundColor = color;
		mBgView.setBackgroundColor(mBackgroundColor);
	}
	
	public void setGestureColor(int color)
	{
		mGestureColor = color;
		mGesturePad.setGestureColor(mGestureColor);
	}
	
	/**
	 * Overrides View.setAlpha to fade only the background view, which leaves this layout and the
	 * strokes at their own opacity.
	 */
	@Override
	public void setAlpha(float alpha)
	{
		mAlpha = alpha;
		ViewHelper.setViewAlpha(mBgView, mAlpha);
	}

	/**
	 * Back always counts as handled, whatever super returned, and it deactivates only when the
	 * server manager reports that it is active.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);

		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (App.getServerManager().isActivated()) {
					App.getServerManager().deactivateAsync(null);
				}
				handled = true;
				break;
		}

		return handled;
	}


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void initView() {
		setupView();
	}



	public void setupView() {

		LogHelper.log(TAG, "setupView");
		mRootView = (ViewGroup) View.inflate(mContext,
				R.layout.gesture_pad, null);

		mBgView = (ViewGroup) mRootView.findViewById(R.id.bg_view);

		mGesturePad = (GestureOverlayView) mRootView
				.findViewById(R.id.gesture_pad);

		mGesturePad.setGestureColor(mGestureColor);

		mBgView.setBackgroundColor(mBackgroundColor);

		mGesturePad.addOnGestureListener(this);
		mGesturePad.addOnGesturePerformedListener(this);

		mGesturePad.setGestureStrokeAngleThreshold(90.0f);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Clearing first keeps a repeated setupView from stacking a second inflated layout.
		removeAllViews();	
		addView(mRootView, params);
        
		mGesturePad.setOnClickListener( new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			App.getServerManager().deactivateAsync(null);
		  }
		});

	}


	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Stored before processing starts, so getGesture already returns this gesture by the time
		// processing begins.
		mLastGesture = gesture;
		App.getServerManager().processGestureAsync(null);
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {

		// The finger's raw screen coordinates are tested against the cancel overlay's bounds on
		// every move, so the hover flag follows the finger and stays off while the bounds are
		// null.
		int action = event.getAction();
		int touchX = (int) event.getRawX();
		int touchY = (int) event.getRawY();
		
		switch (action) {
			
			case MotionEvent.ACTION_MOVE:
				Rect circleRect = mCancelOverlay.getBounds();
				if (circleRect != null && circleRect.contains(touchX, touchY)) {
					mCancelOverlay.enableHoverState(true);						
				} else {
					mCancelOverlay.enableHoverState(false);
				}
			break;
		}
		
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// A stroke that ends while hovering over the cancel target is cancelled. The flag is reset
		// in both cases so the next stroke starts clean.
		if (mCancelOverlay.isHoveringStateEnabled())
			mGesturePad.cancelGesture();

		mCancelOverlay.enableHoverState(false);
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

}

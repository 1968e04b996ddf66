/*
 * Runs one floating window whose root FrameLayout holds the content view and the optional left and
 * right pinned views together, so pinning and unpinning only change which child is visible. show
 * rebuilds the window params from the option flags, adds the root and tells listeners; hide
 * reverses this. A single DragTouchListener, set on drag handles and pinned views, moves the
 * window by rewriting the params' x and y, shows the CancelOverlay during a drag, and on release
 * either reports onRemove or pins through pinTo. Each visibility change ends in
 * updateContentShown, which reports to listeners only when the content's on-screen state really
 * changes. Fullscreen and focus are read only at the next show, while the pinning and
 * remove-target options are read during each drag.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One overlay window added through the WindowManager, holding a content view. The window can be
 * dragged by its drag handles, pinned to the left or right screen edge (the content is then
 * replaced by that edge's pinned view) and dropped on a remove target.
 */
public class Overlayor {

    public static String TAG = Overlayor.class.getSimpleName();

    /**
     * Values for mPinnedSide; PIN_NONE means the content view is the one shown.
     */
    private static final int PIN_NONE = 0;
    private static final int PIN_LEFT = 1;
    private static final int PIN_RIGHT = 2;

    private Context mContext;
    private WindowManager mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private FrameLayout mRootView;

    private View mContentView;
    private View mLeftPinnedView;
    private View mRightPinnedView;
    private View.OnTouchListener mPinnedViewTouchListener;
    private List<View> mDragHandles;

    /**
     * Copy-on-write lets the callbacks be looped over even if a listener adds another one during a
     * callback; addIfAbsent keeps each listener only once.
     */
    private CopyOnWriteArrayList<OverlayorListener> mListeners;

    private boolean mIsVisible = false;
    /**
     * The last value sent to onContentViewVisibilityChange, kept so the callback fires only on a
     * change.
     */
    private boolean mIsContentShown = false;
    private boolean mFullscreen = false;
    private boolean mFocus = false;
    private boolean mRemoveOverlayEnabled = false;
    private boolean mLeftPinning = false;
    private boolean mRightPinning = false;
    /**
     * Fractions of the screen width that form the drop bands near each edge; at the default 0 the
     * left band is only x <= 0 and the right band only x >= width.
     */
    private float mLeftPinSensitivity = 0;
    private float mRightPinSensitivity = 0;
    private int mPinnedSide = PIN_NONE;

    private CancelOverlay mRemoveOverlay;
    private DragTouchListener mDragTouchListener;
    /**
     * Distance in pixels a touch must move on either axis before it counts as a drag rather than a
     * tap.
     */
    private int mTouchSlop;

    /**
     * Listener of the overlay's life. Every callback is called on the thread that caused it.
     */
    public static class OverlayorListener {
        public void onViewLoaded() {}
        public void onShow() {}
        public void onPreHide() {}
        public void onPostHide() {}
        public void onRemove() {}
        public void onUnpin() {}
        public void onScreenRotation() {}
        public void onContentViewVisibilityChange(boolean isVisible) {}
    }

    /**
     * Params are built here as well, so getPosition works before the first show and gives (0, 0).
     */
    public Overlayor(Context context) {
        mContext = context;
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mListeners = new CopyOnWriteArrayList<OverlayorListener>();
        mRootView = new FrameLayout(mContext);
        mRemoveOverlay = new CancelOverlay(mContext);
        mDragTouchListener = new DragTouchListener();
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        initWinManager();
    }

    /**
     * Builds new layout params from the current options. Fullscreen covers the whole screen; without
     * focus the window never takes keys; touches outside the window always go to the windows below.
     */
    void initWinManager() {
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (!mFocus)
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (mFullscreen) {
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            mOverlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    public void addListener(OverlayorListener listener) {
        mListeners.addIfAbsent(listener);
    }

    /**
     * The content goes in at index 0, so pinned views added later are drawn above it; null only
     * removes the old content.
     */
    public void setContentView(View view) {
        if (mContentView != null)
            mRootView.removeView(mContentView);
        mContentView = view;
        if (view != null)
            mRootView.addView(view, 0);
    }

    public void enableFullscreen(boolean enabled) {
        mFullscreen = enabled;
    }

    public void enableFocus(boolean enabled) {
        mFocus = enabled;
    }

    public void enableRemoveOverlay(boolean enabled) {
        mRemoveOverlayEnabled = enabled;
    }

    /**
     * The old handles lose their listener, so they stop dragging the window. All handles share one
     * DragTouchListener, so they also share one drag state.
     */
    public void setDragHandles(List<View> handles) {
        if (mDragHandles != null) {
            for (View v : mDragHandles)
                v.setOnTouchListener(null);
        }
        mDragHandles = handles;
        if (handles != null) {
            for (View v : handles)
                v.setOnTouchListener(mDragTouchListener);
        }
    }

    /**
     * Replacing a pinned view removes the old one from the root; passing null leaves this side
     * with no view, and pinTo then ignores that side.
     */
    public void setLeftPinnedView(View view) {
        if (mLeftPinnedView != null)
            mRootView.removeView(mLeftPinnedView);
        mLeftPinnedView = view;
        addPinnedView(view);
    }

    public void setRightPinnedView(View view) {
        if (mRightPinnedView != null)
            mRootView.removeView(mRightPinnedView);
        mRightPinnedView = view;
        addPinnedView(view);
    }

    private void addPinnedView(View view) {
        if (view == null) return;
        // Pinned views start hidden and are made visible only by pinTo.
        view.setVisibility(View.GONE);
        view.setOnTouchListener(mDragTouchListener);
        mRootView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The listener gets the pinned views' touches first; the drag handling runs after it.
     */
    public void setPinnedViewTouchListener(View.OnTouchListener listener) {
        mPinnedViewTouchListener = listener;
    }

    public void enableLeftPinning(boolean enabled) {
        mLeftPinning = enabled;
    }

    public void enableRightPinning(boolean enabled) {
        mRightPinning = enabled;
    }

    public void setLeftPinSensitivity(float sensitivity) {
        mLeftPinSensitivity = sensitivity;
    }

    public void setRightPinSensitivity(float sensitivity) {
        mRightPinSensitivity = sensitivity;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * The result is a new Point, so changing it does not move the window.
     */
    public Point getPosition() {
        return new Point(mOverlayLayoutParams.x, mOverlayLayoutParams.y);
    }

    public synchronized void show(int x, int y) {
        // The flag stops a second call from adding the same view again, which the WindowManager
        // rejects.
        if (mIsVisible) return;

        // Rebuilding the params here is what applies fullscreen and focus changes made since the
        // last show; the given x and y then replace any earlier position.
        initWinManager();
        mOverlayLayoutParams.x = x;
        mOverlayLayoutParams.y = y;

        if (mContentView != null) {
            // Fullscreen content fills the root, which fills the screen; otherwise the content and
            // the window both wrap it.
            int size = mFullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            mContentView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        }

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed after the first layout, so onViewLoaded runs once per show.
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (OverlayorListener l : mListeners)
                    l.onViewLoaded();
            }
        });

        // The layout listener is registered before the view is added, so the first layout after
        // adding is not missed.
        mWinManager.addView(mRootView, mOverlayLayoutParams);
        mIsVisible = true;

        // requestFocus can only take effect when the window was built without FLAG_NOT_FOCUSABLE,
        // which mFocus controls.
        if (mFocus && mContentView != null)
            mContentView.requestFocus();

        // Called after mIsVisible becomes true, so it reports true unless the content is null or
        // hidden by a pin.
        updateContentShown();
        for (OverlayorListener l : mListeners)
            l.onShow();
    }

    public synchronized void hide() {
        if (!mIsVisible) return;

        // onPreHide runs while the window is still attached, so listeners can still read its views
        // and position.
        for (OverlayorListener l : mListeners)
            l.onPreHide();

        // Hides the remove target too, in case the window is hidden in the middle of a drag.
        mRemoveOverlay.hide();
        mWinManager.removeView(mRootView);
        mIsVisible = false;
        updateContentShown();

        for (OverlayorListener l : mListeners)
            l.onPostHide();
    }

    /**
     * Drops the content, pinned views and drag handles, so the next show starts from new views.
     * Listeners and options are kept.
     */
    public synchronized void release() {
        // Clearing the handles first removes the drag listener from each old handle before the
        // list is dropped.
        setDragHandles(null);
        mRootView.removeAllViews();
        mContentView = null;
        mLeftPinnedView = null;
        mRightPinnedView = null;
        mPinnedViewTouchListener = null;
        mPinnedSide = PIN_NONE;
    }

    public void moveTo(int x, int y) {
        mOverlayLayoutParams.x = x;
        mOverlayLayoutParams.y = y;
        // While hidden, only the stored position changes; show and getPosition use it later.
        if (mIsVisible)
            mWinManager.updateViewLayout(mRootView, mOverlayLayoutParams);
    }

    /**
     * Snaps to the nearer enabled edge and shows that edge's pinned view instead of the content.
     */
    public void pin() {
        // Nothing happens when neither edge is enabled.
        if (!mLeftPinning && !mRightPinning) return;

        Size screenSize = DisplayHelper.getScreenSize(mContext);
        // Example: x = 700 and a root 100 px wide on a 1080 px screen give a centre of 750, which
        // is not below 540, so the window is nearer the right.
        int centerX = mOverlayLayoutParams.x + mRootView.getWidth() / 2;
        boolean nearerLeft = centerX < screenSize.width / 2;

        // Left wins when it is nearer and enabled, or when right is disabled, which after the
        // first check means left is enabled; otherwise right is used, even from the left half if
        // left pinning is off.
        if ((nearerLeft && mLeftPinning) || !mRightPinning)
            pinTo(PIN_LEFT);
        else
            pinTo(PIN_RIGHT);
    }

    private void pinTo(int side) {
        View pinnedView = side == PIN_LEFT ? mLeftPinnedView : mRightPinnedView;
        View otherView = side == PIN_LEFT ? mRightPinnedView : mLeftPinnedView;
        // Without a pinned view for that side nothing changes, and the window stays unpinned.
        if (pinnedView == null) return;

        LogHelper.log(TAG, "pin " + (side == PIN_LEFT ? "left" : "right"));
        mPinnedSide = side;
        if (mContentView != null)
            mContentView.setVisibility(View.GONE);
        if (otherView != null)
            otherView.setVisibility(View.GONE);
        pinnedView.setVisibility(View.VISIBLE);

        // The pinned view may not be laid out yet, so its size is measured here.
        pinnedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        // For the right edge, x = screen width - view width: 1080 - 120 = 960. y is clamped to [0,
        // height - view height], so y = 1900 with an 80 px view on a 1920 px screen becomes 1840.
        int x = side == PIN_LEFT ? 0 : screenSize.width - pinnedView.getMeasuredWidth();
        int y = Math.max(0, Math.min(mOverlayLayoutParams.y, screenSize.height - pinnedView.getMeasuredHeight()));
        moveTo(x, y);

        // The content is now GONE, so listeners hear false if the content had been shown.
        updateContentShown();
    }

    /**
     * Reached only from a drag that crosses the slop; the window keeps its position and the same
     * drag goes on moving it.
     */
    private void unpin() {
        LogHelper.log(TAG, "unpin");
        mPinnedSide = PIN_NONE;
        if (mLeftPinnedView != null)
            mLeftPinnedView.setVisibility(View.GONE);
        if (mRightPinnedView != null)
            mRightPinnedView.setVisibility(View.GONE);
        if (mContentView != null)
            mContentView.setVisibility(View.VISIBLE);

        updateContentShown();
        for (OverlayorListener l : mListeners)
            l.onUnpin();
    }

    /**
     * A pinned window is pinned again, so it follows its edge on the new screen width.
     */
    public void onScreenRotation() {
        if (mPinnedSide != PIN_NONE)
            pinTo(mPinnedSide);
        for (OverlayorListener l : mListeners)
            l.onScreenRotation();
    }

    /**
     * The content is shown when the window is on screen and the content is not replaced by a
     * pinned view; listeners hear each change.
     */
    private void updateContentShown() {
        // A hidden window always counts as not shown, whatever the content's own visibility is.
        boolean shown = mIsVisible && mContentView != null && mContentView.getVisibility() == View.VISIBLE;
        if (shown == mIsContentShown) return;
        mIsContentShown = shown;
        for (OverlayorListener l : mListeners)
            l.onContentViewVisibilityChange(shown);
    }

    /**
     * Drags the window by a drag handle or a pinned view. Leaving a pinned edge unpins; a drop on
     * the remove target removes; a drop near an enabled edge pins.
     */
    private class DragTouchListener implements View.OnTouchListener {
        /**
         * The finger's raw position and the window's position at touch-down; each move sets the
         * window to the down position plus the finger's total offset, so no error builds up over
         * many events.
         */
        private float mDownRawX;
        private float mDownRawY;
        private int mDownX;
        private int mDownY;
        private boolean mIsDragging = false;

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            // The pinned-view listener sees every event, its result is ignored, and drag handling
            // always goes on after it.
            if (mPinnedViewTouchListener != null && (v == mLeftPinnedView || v == mRightPinnedView))
                mPinnedViewTouchListener.onTouch(v, me);

            int rawX = (int) me.getRawX();
            int rawY = (int) me.getRawY();

            switch (me.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = me.getRawX();
                    mDownRawY = me.getRawY();
                    mDownX = mOverlayLayoutParams.x;
                    mDownY = mOverlayLayoutParams.y;
                    // Reset on each down, so every gesture starts as a possible tap.
                    mIsDragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (me.getRawX() - mDownRawX);
                    int dy = (int) (me.getRawY() - mDownRawY);
                    if (!mIsDragging) {
                        // Example: with a slop of 24, an offset of (10, 20) is still a tap, so the
                        // window does not move or unpin.
                        if (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop)
                            break;
                        // Only the first move past the slop shows the remove target and unpins.
                        mIsDragging = true;
                        if (mRemoveOverlayEnabled)
                            mRemoveOverlay.show();
                        if (mPinnedSide != PIN_NONE)
                            unpin();
                    }
                    // Example: down with the window at (100, 300) and the finger moved by (40,
                    // -30) puts the window at (140, 270).
                    moveTo(mDownX + dx, mDownY + dy);
                    if (mRemoveOverlayEnabled) {
                        Rect bounds = mRemoveOverlay.getBounds();
                        // A null rectangle, when the target is not shown, counts as not hovering.
                        mRemoveOverlay.enableHoverState(bounds != null && bounds.contains(rawX, rawY));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A tap ends here with no pin or remove; the pinned-view listener has already
                    // seen it.
                    if (!mIsDragging) break;
                    mIsDragging = false;
                    // The hover state is read before it is cleared. Removing only calls onRemove;
                    // the window stays until a listener hides or releases it.
                    boolean remove = mRemoveOverlayEnabled && mRemoveOverlay.isHoveringStateEnabled();
                    mRemoveOverlay.enableHoverState(false);
                    mRemoveOverlay.hide();
                    if (remove) {
                        for (OverlayorListener l : mListeners)
                            l.onRemove();
                        break;
                    }
                    Size screenSize = DisplayHelper.getScreenSize(mContext);
                    // Example on a 1080 px screen: a left sensitivity of 0.1 pins at rawX <= 108,
                    // and a right one of 0.1 at rawX >= 972. If the bands overlap, left is checked
                    // first.
                    if (mLeftPinning && rawX <= screenSize.width * mLeftPinSensitivity)
                        pinTo(PIN_LEFT);
                    else if (mRightPinning && rawX >= screenSize.width * (1 - mRightPinSensitivity))
                        pinTo(PIN_RIGHT);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancel neither pins nor removes; the window stays where the last move put
                    // it.
                    mIsDragging = false;
                    mRemoveOverlay.enableHoverState(false);
                    mRemoveOverlay.hide();
                    break;
            }
            // Returning true every time keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}

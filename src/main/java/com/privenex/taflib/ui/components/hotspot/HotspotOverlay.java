/*
 * Shows one rectangle as a top-left-anchored overlay window and reports what happens in it to the
 * registered listeners. start records the started flag at once, then on the main thread drops any
 * previous window, builds new layout parameters from the given place and size, and adds either the
 * display view or the edit view. In edit mode three DragListener instances (area, OK label, corner
 * handle) change the shared layout parameters in place and push them to the window, so those
 * parameters always hold the current place and size. Confirming reads them, ends the overlay and
 * then notifies the listeners.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen area in its own overlay window. In display mode it is a transparent touch area that
 * reports touches and clicks. In edit mode it is a visible area the user drags to move, resizes by
 * its corner handle and confirms with OK; the place is then reported through onHotspotChanged and
 * the overlay ends. Window work runs on the main thread, so any thread may call start and end.
 */
public class HotspotOverlay {

    public static String TAG = HotspotOverlay.class.getSimpleName();

    /**
     * Compared by value in start: MODE_EDIT builds the edit view, and any other number builds the
     * display view.
     */
    public static int MODE_DISPLAY = 0;
    public static int MODE_EDIT = 1;

    /**
     * Also sets the resize floor, since the area cannot shrink below twice this size.
     */
    private static final int HANDLE_SIZE_DP = 24;
    private static final int EDIT_COLOR = Color.argb(128, 51, 181, 229);
    private static final int HANDLE_COLOR = Color.argb(220, 0, 153, 204);

    private Context mContext;
    private Handler mUiHandler;
    private WindowManager mWinManager;
    /**
     * Shared by start, every DragListener and onEditConfirmed; it is replaced on each start and
     * edited in place while dragging.
     */
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private FrameLayout mView;
    private CopyOnWriteArrayList<HotspotListener> mListeners;
    /**
     * Volatile because start and end write it on the caller's thread while other threads may read
     * it. It changes before the posted window work runs, so isStarted can be true before the
     * window exists.
     */
    private volatile boolean mIsStarted = false;
    /**
     * Distance in pixels a finger must travel on either axis before a touch counts as a drag.
     */
    private int mTouchSlop;

    public static class HotspotListener {
        public void onClick() {}
        public void onTouchDown() {}
        public void onTouchUp() {}
        public void onHotspotChanged(Point pos, Size size) {}
    }

    public HotspotOverlay(Context context) {
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mListeners = new CopyOnWriteArrayList<HotspotListener>();
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
    }

    public void addListener(HotspotListener listener) {
        // addIfAbsent keeps each listener once; the copy-on-write list lets listeners be added or
        // removed while a notification loop runs.
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(HotspotListener listener) {
        mListeners.remove(listener);
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Starting again while started replaces the previous area.
     */
    public void start(final int mode, final int x, final int y, final int width, final int height) {
        mIsStarted = true;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Removing first makes a second start replace the area instead of opening a second
                // window.
                removeView();
                LogHelper.log(TAG, "start mode " + mode + " at " + x + "," + y + " size " + width + "x" + height);
                initWinManager(mode, x, y, width, height);
                mView = mode == MODE_EDIT ? buildEditView() : buildDisplayView();
                mWinManager.addView(mView, mOverlayLayoutParams);
            }
        });
    }

    public void end() {
        mIsStarted = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                removeView();
            }
        });
    }

    private void runOnUi(Runnable r) {
        // On the main thread the work runs at once; from other threads it is posted to the main
        // looper, so successive start and end calls from one thread run in the order they were
        // made.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mUiHandler.post(r);
    }

    private void removeView() {
        if (mView != null) {
            // Clearing the field makes a repeated end, or a start with nothing shown, do nothing.
            mWinManager.removeView(mView);
            mView = null;
        }
    }

    void initWinManager(int mode, int x, int y, int width, int height) {
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so keys still go to the app behind; not touch modal, so touches outside
        // the rectangle pass to the windows behind it.
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With top-left gravity, x and y are offsets from the screen's top-left corner.
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = x;
        mOverlayLayoutParams.y = y;
        mOverlayLayoutParams.width = width;
        mOverlayLayoutParams.height = height;
    }

    private FrameLayout buildDisplayView() {
        FrameLayout view = new FrameLayout(mContext);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    for (HotspotListener l : mListeners)
                        l.onTouchDown();
                } else if (me.getActionMasked() == MotionEvent.ACTION_UP) {
                    for (HotspotListener l : mListeners)
                        l.onTouchUp();
                }
                // Not consumed, so the view's own click handling runs.
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (HotspotListener l : mListeners)
                    l.onClick();
            }
        });
        return view;
    }

    private FrameLayout buildEditView() {
        final FrameLayout view = new FrameLayout(mContext);
        view.setBackgroundColor(EDIT_COLOR);
        // Touches on the area itself move the whole window.
        view.setOnTouchListener(new DragListener(false, false));

        TextView ok = new TextView(mContext);
        ok.setText(android.R.string.ok);
        ok.setTextColor(Color.WHITE);
        int pad = DisplayHelper.dpToPx(mContext, 4);
        ok.setPadding(pad, pad, pad, pad);
        // The label may cover most of a small area, so it moves the area too; a tap confirms.
        ok.setOnTouchListener(new DragListener(false, true));
        view.addView(ok, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int handleSize = DisplayHelper.dpToPx(mContext, HANDLE_SIZE_DP);
        View handle = new View(mContext);
        handle.setBackgroundColor(HANDLE_COLOR);
        // The handle resizes, keeping the window's top-left corner in place.
        handle.setOnTouchListener(new DragListener(true, false));
        view.addView(handle, new FrameLayout.LayoutParams(handleSize, handleSize,
                Gravity.BOTTOM | Gravity.RIGHT));
        return view;
    }

    private void onEditConfirmed() {
        Point pos = new Point(mOverlayLayoutParams.x, mOverlayLayoutParams.y);
        Size size = new Size(mOverlayLayoutParams.width, mOverlayLayoutParams.height);
        LogHelper.log(TAG, "hotspot changed " + pos + " " + size.width + "x" + size.height);
        // Runs from a touch handler on the main thread, so the window is already removed and
        // isStarted is false when listeners hear of the change; a listener may call start again to
        // show the new area.
        end();
        for (HotspotListener l : mListeners)
            l.onHotspotChanged(pos, size);
    }

    /**
     * In edit mode, moves the area (area touches) or resizes it (corner handle touches). With
     * confirmOnTap, a touch that does not move confirms the edit.
     */
    private class DragListener implements View.OnTouchListener {
        private boolean mResize;
        private boolean mConfirmOnTap;
        private boolean mMoved;
        private float mDownRawX;
        private float mDownRawY;
        private int mDownWidthOrX;
        private int mDownHeightOrY;

        DragListener(boolean resize, boolean confirmOnTap) {
            mResize = resize;
            mConfirmOnTap = confirmOnTap;
        }

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            // After end the view is gone, so late events from the removed window are ignored.
            if (mView == null) return false;
            switch (me.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = me.getRawX();
                    mDownRawY = me.getRawY();
                    // Values are captured at touch down and each move adds the total finger offset
                    // to them, so steps do not accumulate error: x 100 at down and a finger now 30
                    // px right gives x 130.
                    mDownWidthOrX = mResize ? mOverlayLayoutParams.width : mOverlayLayoutParams.x;
                    mDownHeightOrY = mResize ? mOverlayLayoutParams.height : mOverlayLayoutParams.y;
                    mMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the window moves under the finger,
                    // which would shift view-relative coordinates.
                    int dx = (int) (me.getRawX() - mDownRawX);
                    int dy = (int) (me.getRawY() - mDownRawY);
                    // Until the finger passes the slop, nothing changes: with a slop of 8, offsets
                    // of 5 and 3 are ignored; once mMoved is set, every later move applies,
                    // however small.
                    if (!mMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop)
                        break;
                    mMoved = true;
                    if (mResize) {
                        // With a 48 px handle the area stays at least 96 px wide and high, leaving
                        // room for the handle and the OK label.
                        int min = 2 * DisplayHelper.dpToPx(mContext, HANDLE_SIZE_DP);
                        mOverlayLayoutParams.width = Math.max(min, mDownWidthOrX + dx);
                        mOverlayLayoutParams.height = Math.max(min, mDownHeightOrY + dy);
                    } else {
                        mOverlayLayoutParams.x = mDownWidthOrX + dx;
                        mOverlayLayoutParams.y = mDownHeightOrY + dy;
                    }
                    mWinManager.updateViewLayout(mView, mOverlayLayoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a tap on the OK label confirms; a touch that became a drag just ends
                    // the drag.
                    if (mConfirmOnTap && !mMoved)
                        onEditConfirmed();
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this view; on the
            // label this also means its own click handling never runs, so confirming is done here.
            return true;
        }
    }
}

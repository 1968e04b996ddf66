/*
 * Shows a round cancel target in its own overlay window, a fixed-size square centred horizontally
 * and lifted above the bottom edge. show and hide add and remove the one TargetView through the
 * WindowManager, and mIsVisible makes a repeated call do nothing. getBounds can give a screen
 * rectangle only between those two calls. The hover flag is kept on the view: enableHoverState
 * writes it and asks for a redraw, and onDraw reads it to choose the circle's colour and radius.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.privenex.taflib.helpers.DisplayHelper;

/**
 * A round target with a cross, shown in its own overlay window near the bottom of the screen.
 * Its hover state is set by the caller, which compares touches with getBounds().
 */
public class CancelOverlay {

    public static String TAG = CancelOverlay.class.getSimpleName();

    /**
     * Side of the square window in dp; initWinManager converts it to pixels for both width and
     * height.
     */
    private static final int SIZE_DP = 64;
    /**
     * With BOTTOM gravity, the window's y counts upward from the bottom edge, so this is the gap
     * below the target.
     */
    private static final int BOTTOM_MARGIN_DP = 48;

    private Context mContext;
    private WindowManager mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private TargetView mView;
    /**
     * True only between a successful addView and removeView; it also decides whether getBounds
     * returns a rectangle or null.
     */
    private boolean mIsVisible = false;

    public CancelOverlay(Context context) {
        mContext = context;
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mView = new TargetView(mContext);
        initWinManager();
    }

    /**
     * Runs once, from the constructor, so every show reuses the same params and the target always
     * appears in the same place.
     */
    void initWinManager() {
        int size = DisplayHelper.dpToPx(mContext, SIZE_DP);
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = size;
        mOverlayLayoutParams.height = size;
        // NOT_FOCUSABLE keeps key input with other windows; NOT_TOUCH_MODAL lets touches outside
        // the square reach the windows behind it.
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mOverlayLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = DisplayHelper.dpToPx(mContext, BOTTOM_MARGIN_DP);
    }

    /**
     * Synchronized with hide, so the flag check and the add or remove happen together when two
     * threads call at once.
     */
    public synchronized void show() {
        if (mIsVisible) return;
        mWinManager.addView(mView, mOverlayLayoutParams);
        mIsVisible = true;
    }

    public synchronized void hide() {
        if (!mIsVisible) return;
        mWinManager.removeView(mView);
        mIsVisible = false;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
    }

    /**
     * The target's rectangle in screen coordinates, or null while it is not shown.
     */
    public Rect getBounds() {
        // Callers must handle null; the location is read fresh on each call.
        if (!mIsVisible) return null;
        int[] loc = new int[2];
        mView.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + mView.getWidth(), loc[1] + mView.getHeight());
    }

    public void enableHoverState(boolean enabled) {
        // Skipping an unchanged value avoids a redraw on every move event of a drag; invalidate
        // only schedules onDraw.
        if (mView.mHovering == enabled) return;
        mView.mHovering = enabled;
        mView.invalidate();
    }

    public boolean isHoveringStateEnabled() {
        return mView.mHovering;
    }

    /**
     * Draws a dark circle with a white cross; the circle turns red while hovered.
     */
    private static class TargetView extends View {
        /**
         * Left package-visible so the outer class reads and writes it directly; enableHoverState
         * is the only writer.
         */
        boolean mHovering = false;
        private Paint mPaint;

        TargetView(Context context) {
            super(context);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is half the smaller side, so the circle fits; a 128 by 128 view gives cx
            // = cy = r = 64.
            float r = Math.min(cx, cy);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mHovering ? Color.argb(220, 220, 50, 50) : Color.argb(150, 0, 0, 0));
            // Idle, the circle is drawn at 80% of the radius, and hovered at full radius, so it
            // grows on hover: 51.2 versus 64 for r = 64.
            canvas.drawCircle(cx, cy, mHovering ? r : r * 0.8f, mPaint);

            // The cross arms reach 30% of the radius from the centre in each direction, with a
            // stroke 10% of the radius wide; for r = 64 that is d = 19.2 and a 6.4 stroke.
            float d = r * 0.3f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(r * 0.1f);
            mPaint.setColor(Color.WHITE);
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mPaint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, mPaint);
        }
    }
}

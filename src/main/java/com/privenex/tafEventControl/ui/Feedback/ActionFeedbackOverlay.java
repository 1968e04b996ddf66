/*
 * Shows a short-lived floating panel with one row per notification, drawn by an ActionFeedbackView
 * inside an Overlayor. The panel is centred horizontally at four fifths of the screen height and
 * fades in when the overlay reports it is shown. It fades out so that it is gone about 3000 ms
 * after showing. Each showNotification call replaces any panel on screen: it hides it, cancels the
 * pending auto-hide, builds a fresh view with the current type, tint and theme, shows it and
 * schedules animateHide. mShowMutex guards the shown and hiding flags and the view swap, and both
 * handlers post to the main looper.
 */
package com.privenex.tafEventControl.ui.Feedback;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.privenex.tafEventControl.EventControlApp;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.ui.components.overlayor.Overlayor;

import java.util.ArrayList;
import java.util.List;

public class ActionFeedbackOverlay {
    private static String TAG = ActionFeedbackOverlay.class.getSimpleName();
    private static ActionFeedbackOverlay sInstance;

    private static long SHOW_DURATION = 3000;
    /**
     * 3000*1/5 is evaluated left to right in long arithmetic, giving 600 ms for each fade.
     */
    private static long ANIM_DURATION = SHOW_DURATION*1/5;
    /**
     * Read only by applyPrefs; any other value leaves the view's default of title and icon both
     * visible.
     */
    public static int TYPE_TEXT_AND_ICON =0;
    public static int TYPE_TEXT =1;
    public static int TYPE_ICON =2;
	
	private Handler mUiHandler;
    /**
     * A separate handler, so removeCallbacksAndMessages(null) clears only pending auto-hides and
     * not show requests posted on mUiHandler.
     */
    private Handler mHideHandler;
    private Object mShowMutex;
	private volatile boolean mIsShown = false;
    private volatile boolean mIsHiding = false;

    private Context mContext;

    private Overlayor mOverlayor;
	private ActionFeedbackView mActionFeedbackView;


    int mIconTintColor;
    int mTheme;
    int mType;
    private OverlayorListener mOverlayorListener;


    public static class Notification{
        public String title;
        public Drawable icon;
        public boolean iconTintable;
        public Notification(String title, Drawable icon, boolean iconTintable){
            this.title = title;
            this.icon = icon;
            this.iconTintable = iconTintable;
        }

    }

    /**
     * Lazily creates one instance on the application context; synchronized so concurrent first
     * calls share it.
     */
    public static synchronized ActionFeedbackOverlay i() {
        if (sInstance == null) {
            sInstance = new ActionFeedbackOverlay(EventControlApp.getContext());
        }
        return sInstance;
    }


    public ActionFeedbackOverlay(Context context) {
        mContext = context;
        init();
    }

	private void init() {
        mOverlayor = new Overlayor(mContext);
        mActionFeedbackView = new ActionFeedbackView(mContext, mOverlayor);
        mUiHandler = new Handler(Looper.getMainLooper());
        mHideHandler = new Handler(Looper.getMainLooper());
        mType = TYPE_TEXT_AND_ICON;
        mShowMutex = new Object();
        mIsShown = false;
        mOverlayorListener = new OverlayorListener();
	}

    public void setTheme(int themeId){
        mTheme = themeId;
    }

    public void setIconTintColor(int color){
        mIconTintColor = color;
    }

    public void setType(int type){
        mType = type;
    }

    /**
     * Defers showNotification to the main thread; the list is read only when the posted runnable
     * runs.
     */
    public void showNotificationOnUi(final List notifications) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotification(notifications);
            }
        });
    }

    public void showNotification(String title, Drawable icon, boolean iconTintable){
        List<Notification> notifications = new ArrayList<>();
        notifications.add(new Notification(title, icon, iconTintable));
        showNotification(notifications);
    }

    public void showNotification(List notifications){
		synchronized (mShowMutex) {
            // hide() releases the overlay and nulls the current view, which is why a new view is
            // built below.
            if(isShown()){
                hide();
            }

            // Drops the previous notification's scheduled fade so it cannot cut this one short.
            mHideHandler.removeCallbacksAndMessages(null);

            mActionFeedbackView = new ActionFeedbackView(mContext, mOverlayor);

			// Visibility flags, tint and theme must be set before buildUi, because rows and the
			// themed panel are built from them at that moment.
			applyPrefs();
            mActionFeedbackView.setIconTintColor(mIconTintColor);
            mActionFeedbackView.setTheme(mTheme);
	        mActionFeedbackView.buildUi(notifications);
            show();

            // Delay is 3000 - 600 = 2400 ms, so the 600 ms fade ends about 3000 ms after showing.
            mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateHide();
                }
            },
                    (SHOW_DURATION - ANIM_DURATION));
		}
	}


    public boolean isShown(){
        synchronized (mShowMutex) {
            return mIsShown ;
        }
    }

    /**
     * Does nothing if already shown. The view may not be measured yet, so the position may assume
     * zero width until onViewLoaded moves it.
     */
    public void show(){
        synchronized (mShowMutex) {
            if(!mIsShown) {
                LogHelper.log("show");
                mOverlayor.setContentView(mActionFeedbackView);

                mOverlayor.addListener(mOverlayorListener);

                Point pos = getPosition();
                mOverlayor.show(pos.x , pos.y);

                mIsShown = true;
            }
        }
    }


    /**
     * Immediate removal without a fade; it cancels running animations first and resets mIsHiding
     * so a later animateHide can run.
     */
    public void hide(){
        synchronized (mShowMutex) {
            if (mIsShown) {
                LogHelper.log("hide");

                mActionFeedbackView.cancelAnimations();
                mOverlayor.hide();
                mOverlayor.release();
                mHideHandler.removeCallbacksAndMessages(null);
                mActionFeedbackView = null;
                mIsShown = false;
                mIsHiding = false;

            }
        }
    }

    /**
     * Returns early if nothing is shown or a fade is already running, so repeated calls start only
     * one fade-out.
     */
    public void animateHide(){
        LogHelper.log("animateHide 1 ");
        synchronized (mShowMutex) {
            if(!mIsShown )return;
            if(mIsHiding )return;
            mIsHiding = true;
            LogHelper.log("animateHide 2 ");
            mActionFeedbackView.animateHide(ANIM_DURATION, null, new Runnable() {
            @Override
            public void run() {
                LogHelper.log("animateHide 3 ");
                // Re-checks mIsShown because hide() may have released the overlay while the fade
                // was running.
                synchronized (mShowMutex) {
                    if (mIsShown) {
                        mOverlayor.hide();
                        mOverlayor.release();
                        mHideHandler.removeCallbacksAndMessages(null);
                        mIsShown = false;
                        mIsHiding = false;
                        }
                    }
                }
            });
        }
        LogHelper.log("animateHide 4 ");
    }


    /**
     * Only sets flags on the view; they take effect when buildUi creates the rows.
     */
    private void applyPrefs(){
        if(mType == TYPE_TEXT_AND_ICON) {
            mActionFeedbackView.setTitleVisibility(true);
            mActionFeedbackView.setIconVisibility(true);
        }
        else if(mType == TYPE_TEXT) {
            mActionFeedbackView.setTitleVisibility(true);
            mActionFeedbackView.setIconVisibility(false);
        }
        else if(mType == TYPE_ICON) {
            mActionFeedbackView.setTitleVisibility(false);
            mActionFeedbackView.setIconVisibility(true);
        }

    }


    private Point getPosition(){
        LogHelper.log("getPosition");

        Size screenSize = DisplayHelper.getScreenSize(mContext);

        Point pos = new Point();
        // Integer maths: a 1080x1920 screen with a 400-wide view gives x = 540 - 200 = 340 and y =
        // 1920*4/5 = 1536.
        pos.x = (screenSize.width/2) - (mActionFeedbackView.getWidth()/2);
        pos.y = screenSize.height*4/5;

        LogHelper.log("mActionFeedbackView.getWidth() "+ mActionFeedbackView.getWidth());
        LogHelper.log("mActionFeedbackView.getMeasuredWidth() "+ mActionFeedbackView.getMeasuredWidth());


        return pos;
    }



    private class OverlayorListener extends  Overlayor.OverlayorListener{


        /**
         * Runs once the view has loaded and can report its real width, so the panel is re-centred.
         */
        @Override
        public void onViewLoaded() {
            LogHelper.log("OverlayorListener onViewLoaded");
            Point pos = getPosition();

            mOverlayor.moveTo(pos.x , pos.y);
        }

        /**
         * Starts the fade-in of the panel, which setupMainPanel left INVISIBLE.
         */
        @Override
        public void onShow() {
            synchronized (mShowMutex){
                mActionFeedbackView.animateShow(ANIM_DURATION);
            }
        }
    }
}

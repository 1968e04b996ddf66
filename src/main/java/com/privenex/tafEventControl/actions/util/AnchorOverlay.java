/*
 * A single full-size overlay view is added as a system window and puts the screen into immersive
 * fullscreen by setting system UI flags on itself and FLAG_FULLSCREEN on its window params. The
 * fullscreen state lives only in mOverlayLayoutParams.flags, which isFullscreen reads back. Every
 * flag change goes through updateViewLayout, so show() must have added the view before any
 * fullscreen call. While fullscreen, the back key briefly leaves fullscreen so an accessibility
 * back action can reach the app underneath, then fullscreen is restored.
 */
package com.privenex.tafEventControl.actions.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.tafEventControl.EventControlApp;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;

public class AnchorOverlay extends RelativeLayout{

    public static String TAG  = AnchorOverlay.class.getSimpleName();

    public static int MODE_DISPLAY = 0;
    public static int MODE_EDIT = 1;

    private Handler mUiHandler;
    protected WeakArrayList mListeners;

    private WindowManager  mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;

    private static AnchorOverlay sInstance;

    protected Context mContext;
    /**
     * Guards show and hide so the view is never added to or removed from the window manager twice.
     */
    private boolean mIsVisible= false;
    private boolean mIsStarted = false;


    public AnchorOverlay(Context context) {
        super (context);
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());
        initWinManager();
        initView ();
        mListeners =new WeakArrayList();
    }

    /**
     * Lazily creates the shared instance under the class lock, so only one is built even on
     * concurrent first calls. The context from the first call is kept for every later caller.
     */
    public static synchronized AnchorOverlay i(Context context) {
        if (sInstance == null) {
            sInstance = new AnchorOverlay(context);
        }
        return sInstance;
    }

    /**
     * Window params are a TYPE_PHONE window wrapping its content at the top-left corner. It is
     * neither focusable nor touchable, so touches and keys go to the windows beneath. show() calls
     * this again, which replaces the params object and drops any fullscreen flags set earlier.
     */
    void initWinManager() {

        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;


        mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

    }


    void initView () {
        // The actual window size comes from mOverlayLayoutParams passed to addView, not from these
        // layout params.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFocusable( true );
        setFocusableInTouchMode( true );
        setClickable( true );
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void toggleFullscreenOnUI() {
        // Posts to the main looper so callers on any thread can toggle, since window updates
        // belong on the UI thread.
        mUiHandler.post( new Runnable() {
            @Override
            public void run() {
                toggleFullscreen();
            }
        });
    }
    public void toggleFullscreen() {
        // For example, flags holding FLAG_FULLSCREEN make isFullscreen true, so this calls
        // setFullscreen(false).
        setFullscreen(!isFullscreen());
    }
        public void setFullscreen(boolean fullscreen) {
        if (fullscreen)
            hideSystemUI();
        else
            showSystemUI();
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideSystemUI() {
        LogHelper.log("hideSystemUI");
        // Flags grow with API level. Below 16 the overlay only hides navigation. From 16 it also
        // hides the status bar and lays out behind both bars. From 19 it adds immersive sticky, so
        // swiped-in bars hide again.
        int systemUiVisibility = SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) systemUiVisibility |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        this.setSystemUiVisibility(systemUiVisibility);
        // This replaces the flags outright and drops FLAG_NOT_FOCUSABLE, so the window can take
        // focus and receive the back key handled in dispatchKeyEvent.
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWinManager.updateViewLayout(this, mOverlayLayoutParams);

    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showSystemUI() {
        LogHelper.log("showSystemUI");
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Restores the non-focusable, non-touchable flags, so keys stop reaching this view.
        mOverlayLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWinManager.updateViewLayout(this, mOverlayLayoutParams);

    }

    public boolean isFullscreen() {
        return (mOverlayLayoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
        // Back while fullscreen runs a three-step sequence. It leaves fullscreen at once so the
        // window stops taking focus. After 150 ms it asks the accessibility service to perform
        // back for the app beneath. After another 300 ms it re-enters fullscreen. The event is
        // still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && isFullscreen() && MainAccessibilityService.isEnabled()) {
            setFullscreen(false);
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    EventControlApp.getAccessibilityService().performBackAction();
                    mUiHandler.postDelayed(new Runnable() {
                        public void run() {
                            setFullscreen(true);
                        }
                    }, 300);
                }
            }, 150);
        }
        return super.dispatchKeyEvent(event);
    }

    private void onViewLoaded () {
        LogHelper.log(TAG, "onViewLoaded");
    }

    private void onViewUnloaded () {
        LogHelper.log(TAG, "onViewUnloaded");
    }
    public void showOnUI () {
        AppHelper.postOnUi(mContext, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public synchronized void show ()
    {
        if (mIsVisible)  return;

        mIsStarted = true;
        final View view = this;
        // The listener removes itself on the first layout, so onViewLoaded logs once per show.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewHelper.removeOnGlobalLayoutListener(view, this);
                onViewLoaded();
            }
        });
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        // Rebuilding the params means each show starts non-fullscreen at the top-left corner.
        initWinManager();
        mWinManager.addView(this, mOverlayLayoutParams);

        mIsVisible = true;


    }

    public synchronized void hide ()
    {
        if (!mIsVisible)  return;

        // Removing the view detaches it, which leads to onDetachedFromWindow and onViewUnloaded.
        mWinManager.removeView(this);
        mIsVisible = false;
        mIsStarted = false;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        onViewUnloaded();
    }




}

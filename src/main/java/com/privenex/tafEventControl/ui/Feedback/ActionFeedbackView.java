/*
 * FrameLayout that holds one inflated panel, with a row per notification showing an icon and
 * title, styled through a ContextThemeWrapper for the chosen theme. The setters only store values,
 * which take effect at the next buildUi. buildUi must run before animateShow, animateHide or
 * cancelAnimations, since they act on the panel it creates. The panel starts invisible, and the
 * fade animations loaded from resources make it appear and disappear. Configuration changes are
 * passed on to the owning Overlayor.
 */
package com.privenex.tafEventControl.ui.Feedback;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.utils.AppUtil;
import com.privenex.taflib.ui.components.overlayor.Overlayor;

import java.util.List;

public class ActionFeedbackView extends FrameLayout {
    private static String TAG = ActionFeedbackView.class.getSimpleName();


    /**
     * The alpha animations made in init are replaced by fresh resource animations on every
     * animateShow or animateHide call.
     */
    Animation mFadein;
    Animation mFadeout;

    private ViewGroup mMainPanel;
    private ImageView mIconView;
    private TextView mTitleView;
    private FrameLayout.LayoutParams mPanelLayoutParams;

    int mIconTintColor;
    boolean mTitleVisibility;
    boolean mIconVisibility;
    private Overlayor mOverlayor;
    protected Context mContext;
    ContextThemeWrapper mThemeContext;
    private Object mVisibilityMutex;
    int mTheme;

    public ActionFeedbackView(Context context, Overlayor overlayor) {
        super(context);
        mContext = context;
        mOverlayor = overlayor;
        init();
    }


    private void init() {

        mVisibilityMutex = new Object();
        mTitleVisibility = true;
        mIconVisibility = true;
        // The default tint is white, and it is applied only to rows whose notification is marked
        // iconTintable.
        mIconTintColor =Color.WHITE;
        mTheme = 0;
        mFadein = new AlphaAnimation(0.0f, 1.0f);
        mFadeout = new AlphaAnimation(1.0f, 0.0f);
        initView();
    }


    public void setTheme(int themeId){
        mTheme = themeId ;
    }


    public void setIconTintColor(int color){
        mIconTintColor = color  ;
    }

    public void setTitleVisibility(boolean visible){
        mTitleVisibility = visible  ;
    }


    public void setIconVisibility(boolean visible){
        mIconVisibility = visible  ;
    }


    /**
     * Rebuilds the panel and its rows from the current settings; later setter calls do not change
     * rows already built.
     */
    public void buildUi(List notifications){
        setupMainPanel();
        addRows(notifications);
    }

    /**
     * Requires buildUi to have run, because mMainPanel is dereferenced unconditionally.
     */
    public void cancelAnimations(){
        if(mMainPanel.getAnimation() != null)
            mMainPanel.getAnimation().cancel();
    }

    public void animateShow(long duration){

        animateShow(duration, null, null);
    }



    /**
     * Any running panel animation is cancelled first so only one fade acts on the panel.
     */
    public void animateShow(long duration, final Runnable startCallback, final Runnable endCallback){

        if(mMainPanel != null && mMainPanel.getAnimation() != null)
            mMainPanel.getAnimation().cancel();

         // A new Animation is loaded on every call, and the duration argument overrides whatever
         // the resource sets.
         mFadein = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        mFadein.setDuration(duration);
        mFadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMainPanel.setVisibility(View.VISIBLE);
                if (startCallback != null) startCallback.run();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel becomes VISIBLE when the fade-in starts, and stays so at its end.
                mMainPanel.setVisibility(View.VISIBLE);
                if(endCallback != null) endCallback.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMainPanel.startAnimation(mFadein);
    }



    /**
     * Unlike animateShow there is no null check on the panel, so buildUi must come first.
     */
    public void animateHide(long duration, final Runnable startCallback, final Runnable endCallback){

        if(mMainPanel.getAnimation() != null)
            mMainPanel.getAnimation().cancel();

        mFadeout = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        mFadeout.setDuration(duration);
        mFadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (startCallback != null) startCallback.run();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the panel's layout size; the end callback then lets
                // ActionFeedbackOverlay hide and release the overlay.
                mMainPanel.setVisibility(View.INVISIBLE);
                if (endCallback != null) endCallback.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mMainPanel.startAnimation(mFadeout);
    }

    /**
     * Acts on the icon and title views found in the top-level panel layout, not on the
     * per-notification rows.
     */
    public void setTitle(String text){
        mTitleView.setText(text);
    }

    public void setIcon(Drawable icon){
        mIconView.setImageDrawable(icon);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes rotation on to the Overlayor so it can react to the new screen geometry.
        mOverlayor.onScreenRotation();
    }


    private void onViewUnloaded(){

    }

    /**
     * Each element is cast to ActionFeedbackOverlay.Notification, and any other type throws
     * ClassCastException. Rows are inflated with the theme context so they pick up mTheme.
     */
    private void addRows(List descriptions){

        for(Object obj: descriptions){
            ActionFeedbackOverlay.Notification description = (ActionFeedbackOverlay.Notification)obj;
            ViewGroup rowPanel  = (ViewGroup) View.inflate(mThemeContext, R.layout.row_action_feedback, null);
            ImageView icon = (ImageView) rowPanel.findViewById(R.id.icon);
            TextView title = (TextView) rowPanel.findViewById(R.id.title);
            View spacer = rowPanel.findViewById(R.id.spacer);

            title.setText(description.title);
            if(description.iconTintable){

                icon.setImageDrawable(AppUtil.tint(description.icon, mIconTintColor));

            }
            else {
                icon.setImageDrawable(description.icon);
            }

            if(!mTitleVisibility){
                title.setVisibility(View.GONE);
            }
            if(!mIconVisibility){
                icon.setVisibility(View.GONE);
            }
            // With TYPE_TEXT the icon and spacer are removed, leaving the title alone in the row.
            if(!mTitleVisibility || !mIconVisibility){
                spacer.setVisibility(View.GONE);
            }
            mMainPanel.addView(rowPanel, mPanelLayoutParams);

        }
    }

    public void initView() {
        setPadding(0, 0, 0, 0);

        // One WRAP_CONTENT params object is shared by the panel and every row.
        mPanelLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    }


    private void setupMainPanel(){
        // A new wrapper on each build, so a theme changed since the last build is applied.
        mThemeContext = new ContextThemeWrapper(mContext, mTheme);
        if(mMainPanel!= null) mMainPanel.removeAllViews();

        mMainPanel = (ViewGroup) View.inflate(mThemeContext, R.layout.action_feedback_view, null);


        mIconView = (ImageView) mMainPanel.findViewById(R.id.icon);
        mTitleView = (TextView) mMainPanel.findViewById(R.id.title);

        // The panel starts INVISIBLE. The start of animateShow's fade-in makes it visible.
        mMainPanel.setVisibility(INVISIBLE);

        // Removing all children first means the view only ever holds the latest panel.
        this.removeAllViews();
        this.addView(mMainPanel, mPanelLayoutParams);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        onViewUnloaded();

    }


}

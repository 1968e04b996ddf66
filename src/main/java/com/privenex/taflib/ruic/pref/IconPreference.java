package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privenex.taflib.R;

/**
 * A preference row with an icon at its start (the preference's own icon) and an optional icon at
 * its end, which can have its own click listener apart from the row's. The settings are kept here
 * and applied each time the row's view is bound.
 */
public class IconPreference extends Preference {
    public static String TAG = IconPreference.class.getSimpleName();

    private int mStartIconWidth;
    private int mStartIconHeight;
    private Drawable mStartIconBackground;

    private int mEndIconWidth;
    private int mEndIconHeight;
    private Drawable mEndIcon;
    private Drawable mEndIconBackground;
    private View.OnClickListener mEndIconListener;

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_end_icon_taflib);
    }

    /**
     * Sizes of the start icon, in pixels.
     */
    public void resizeIconView(int width, int height) {
        mStartIconWidth = width;
        mStartIconHeight = height;
        notifyChanged();
    }

    /**
     * Sizes of the end icon, in pixels.
     */
    public void resizeEndIconView(int width, int height) {
        mEndIconWidth = width;
        mEndIconHeight = height;
        notifyChanged();
    }

    /**
     * null hides the start icon.
     */
    public void setStartIcon(Drawable icon) {
        setIcon(icon);
    }

    public void setStartIcon(Bitmap icon) {
        setIcon(icon == null ? null : new BitmapDrawable(getContext().getResources(), icon));
    }

    public void setStartIconBackground(Drawable background) {
        mStartIconBackground = background;
        notifyChanged();
    }

    public void setEndIcon(int resId) {
        setEndIcon(getContext().getDrawable(resId));
    }

    public void setEndIcon(Drawable icon) {
        mEndIcon = icon;
        notifyChanged();
    }

    public void setEndIconBackground(Drawable background) {
        mEndIconBackground = background;
        notifyChanged();
    }

    public void setEndIconOnClickListener(View.OnClickListener listener) {
        mEndIconListener = listener;
        notifyChanged();
    }

    /**
     * Removes the end icon with its background and click listener.
     */
    public void releaseEndIcon() {
        mEndIcon = null;
        mEndIconBackground = null;
        mEndIconListener = null;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView startIcon = (ImageView) view.findViewById(android.R.id.icon);
        if (startIcon != null) {
            startIcon.setBackground(mStartIconBackground);
            resize(startIcon, mStartIconWidth, mStartIconHeight);
        }

        ImageView endIcon = (ImageView) view.findViewById(R.id.end_icon_taflib);
        if (endIcon != null) {
            endIcon.setImageDrawable(mEndIcon);
            endIcon.setBackground(mEndIconBackground);
            endIcon.setOnClickListener(mEndIconListener);
            endIcon.setClickable(mEndIconListener != null);
            endIcon.setVisibility(mEndIcon != null ? View.VISIBLE : View.GONE);
            resize(endIcon, mEndIconWidth, mEndIconHeight);
        }
    }

    private static void resize(View view, int width, int height) {
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}

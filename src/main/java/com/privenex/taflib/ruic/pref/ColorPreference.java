package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.privenex.taflib.R;

/**
 * A preference row that shows a colour swatch at its end. It stores nothing itself: the screen
 * sets the colour to show with setColor.
 */
public class ColorPreference extends Preference {
    public static String TAG = ColorPreference.class.getSimpleName();

    private int mColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_color_taflib);
    }

    public void setColor(int color) {
        mColor = color;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View swatch = view.findViewById(R.id.color_swatch_taflib);
        if (swatch != null) {
            swatch.setBackgroundColor(mColor);
        }
    }
}

/*
 * Stand-in for com.jenzz:materialpreference's PreferenceCategory, which no registry serves:
 * android.preference's own category under the name the layouts and EditGestureFragment use.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends android.preference.PreferenceCategory {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Stand-in for com.jenzz:materialpreference's SwitchPreference, which no registry serves:
 * android.preference's own switch preference under the name the layouts and EditGestureFragment use.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

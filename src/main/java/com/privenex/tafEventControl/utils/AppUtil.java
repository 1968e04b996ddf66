/*
 * Tints a drawable through DrawableCompat; callers must use the returned wrapper, which may differ
 * from the drawable passed in.
 */
package com.privenex.tafEventControl.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class AppUtil {
    public static Drawable tint(Drawable drawable, int tint) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }


}

package com.privenex.taflib.helpers;

import android.graphics.Color;

public class GraphicsHelper {
    public static String TAG = GraphicsHelper.class.getSimpleName();

    /**
     * The same colour with its alpha replaced: alpha 1 is opaque, 0 transparent.
     */
    public static int setColorAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}

/*
 * Holds fallback geometry and colours for preferences; ActivationPrefHelper serialises the hotspot
 * entries as defaults for missing keys.
 */
package com.privenex.rapidos.prefs;

import android.graphics.Color;
import android.graphics.Point;

import com.privenex.taflib.types.Size;

public interface DefaultPrefs {

    /**
     * These Point objects are mutable and shared, so changing their fields would change the
     * default for every reader.
     */
    public static final Point HOTSPOT_PORTRAIT_POS = new Point(0,0);
    public static final Size HOTSPOT_PORTRAIT_SIZE = new Size(100,100);
    public static final Point HOTSPOT_LANDSCAPE_POS = new Point(0,0);
    public static final Size HOTSPOT_LANDSCAPE_SIZE = new Size(100,100);
    public static final Point WIDGET_POS = new Point(0,0);
    public static final Size WIDGET_SIZE = new Size(100,100);

    /**
     * ARGB form: white with alpha 0x77, so partly transparent, while the six-digit stroke colour
     * is opaque.
     */
    public static final int GESTURE_PANEL_BACKGROUND_COLOR = Color.parseColor("#77ffffff");
    public static final int GESTURE_PANEL_STROKE_COLOR = Color.parseColor("#FF4A87");
}

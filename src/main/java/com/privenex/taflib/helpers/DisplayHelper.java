package com.privenex.taflib.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

public class DisplayHelper {
    public static String TAG = DisplayHelper.class.getSimpleName();

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The area apps may use in the current orientation, without the system bars.
     */
    public static Size getScreenSize(Context context) {
        Point p = new Point();
        getDisplay(context).getSize(p);
        return new Size(p.x, p.y);
    }

    /**
     * The whole screen in the current orientation, system bars included.
     */
    public static Size getScreenRawSize(Context context) {
        Point p = new Point();
        getDisplay(context).getRealSize(p);
        return new Size(p.x, p.y);
    }

    /**
     * The whole screen in the device's natural orientation (rotation 0), whatever the current
     * rotation: on a phone held in landscape, width and height are swapped back.
     */
    public static Size getScreenNativeSize(Context context) {
        Size raw = getScreenRawSize(context);
        int rotation = getDisplay(context).getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new Size(raw.height, raw.width);
        }
        return raw;
    }

    /**
     * The screen's rotation in degrees (0, 90, 180 or 270); BaseServer compares it to notice
     * rotations. It is the same angle as getRelativeScreenOrientationAngle.
     */
    public static int getScreenOrientationAngle(Context context) {
        return getRelativeScreenOrientationAngle(context);
    }

    /**
     * The rotation of the screen from the device's natural orientation, in degrees (0, 90, 180
     * or 270), the frame that getScreenNativeSize describes.
     */
    public static int getRelativeScreenOrientationAngle(Context context) {
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rounded to the nearest pixel: at density 3, dpToPx(1) gives 3.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }
}

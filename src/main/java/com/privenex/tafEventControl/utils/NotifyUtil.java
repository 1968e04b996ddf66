/*
 * Builds the ongoing notification for a running service: tapping it opens the given activity, and
 * three action buttons send exit, settings and widget intents to the given service class.
 * setupListeners picks dark or white action icons by rendering the platform status bar item
 * background into a bitmap and averaging its lightness, with an API-level rule as fallback when
 * that measurement throws. buildNotification is the only public entry point, and nothing is shared
 * between calls.
 */
package com.privenex.tafEventControl.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.taflib.helpers.LogHelper;

public class NotifyUtil {

    public static String TAG = NotifyUtil.class.getSimpleName();



    /**
     * DEFAULT_ALL requests default sound, vibration and lights, and setOngoing keeps the user from
     * swiping the notification away.
     */
    public static Notification buildNotification(Context context, int iconId, String title, Class mainActivityClass, Class mainServiceClass,
                                                 int notificationPriority, int color) {


        Intent notificationIntent = new Intent(context, mainActivityClass);
        // FLAG_UPDATE_CURRENT reuses an existing pending intent for the same activity intent
        // instead of creating another.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the notification
        NotificationCompat.Builder b =  new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(iconId)
                .setPriority(notificationPriority)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setOngoing(true)
                .setColor(color);

        setupListeners(context, b, mainServiceClass);

        return b.build();
    }






    private static void setupListeners(Context context, NotificationCompat.Builder builder, Class leoServiceClass) {
        // add notification actions
        int notifIconExit;
        int notifIconWidget;
        int notifIconSettings;

        boolean useDarkThemeNotification = useDarkThemeNotification(context);
        LogHelper.log("useDarkThemeNotification : " + useDarkThemeNotification);
        // A light background gets the dark icon set, a dark background the white set.
        if (useDarkThemeNotification){
             notifIconExit = R.drawable.ic_notif_exit_dark;
             notifIconWidget = R.drawable.ic_notif_widget_dark;
             notifIconSettings = R.drawable.ic_notif_settings_dark;

        } else {
             notifIconExit = R.drawable.ic_notif_exit_white;
             notifIconWidget = R.drawable.ic_notif_widget_white;
             notifIconSettings = R.drawable.ic_notif_settings_white;
        }

        Intent intentExit = new Intent(context, leoServiceClass);
        intentExit.setAction(BaseServer.ACTION_UNLOAD);
        // All three pending intents share request code 0 but differ by action, so the system keeps
        // them apart; FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
        PendingIntent pIntentExit = PendingIntent.getService(context, 0,
                intentExit, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent iWidget = new Intent(context, leoServiceClass);
        iWidget.setAction(BaseServer.ACTION_SHOW_WIDGET);
        PendingIntent pIntentWidget = PendingIntent.getService(context, 0,
                iWidget, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent iSettings = new Intent(context, leoServiceClass);
        iSettings.setAction(BaseServer.ACTION_SETTINGS);
        PendingIntent pIntentSettings = PendingIntent.getService(context, 0,
                iSettings, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.addAction(notifIconExit,context.getResources().getString(R.string.notif_exit),pIntentExit);
        builder.addAction(notifIconSettings,context.getResources().getString(R.string.notif_settings),pIntentSettings);
        builder.addAction(notifIconWidget,context.getResources().getString(R.string.notif_widget),pIntentWidget);

    }

    private static boolean useDarkThemeNotification(Context context) {
        boolean ret = false;

        try {
			/* notification bar brightness test */
            int brightness = getStatusBarBackgroundLightValue(context);
            // Threshold on the 0 to 255 average lightness: 126 and above selects dark icons, 125
            // and below white ones.
            ret = brightness > 125;
        } catch (final Exception e){
            // fall back to the API level if the brightness test fails
            LogHelper.logx(e);
            // Without a measurement, platforms before Lollipop get dark icons and Lollipop and
            // later get white ones.
            ret = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        }

        return ret;
    }


    private static int getStatusBarBackgroundLightValue(final Context context) {
        // load status bar background color brightness
        final Drawable notificationBarBackground = context.getResources().getDrawable(android.R.drawable.status_bar_item_background);
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is clamped to at least one pixel.
        final int height = Math.max(1, notificationBarBackground.getIntrinsicHeight());
        final int width = Math.max(1, notificationBarBackground.getIntrinsicWidth());
        final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(b);
        notificationBarBackground.setBounds(0, 0, width, height);
        notificationBarBackground.draw(canvas);

        // A long holds the sum because width times height times 255 can exceed an int for large
        // drawables.
        long brightnessSum = 0;
        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                final int p = b.getPixel(x, y);
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int bl = p & 0xff;
                // lightness: average of the largest and smallest channel
                int brightness = (Math.max(r, Math.max(g, bl)) + Math.min(r, Math.min(g, bl))) / 2;
                brightnessSum += brightness;
            }
        }

        b.recycle();
        // Integer mean over all pixels, clamped to 0 to 255; a 2x1 bitmap with lightness 100 and
        // 151 sums to 251, and 251 / 2 gives 125.
        brightnessSum = Math.min(255, Math.max(brightnessSum / (width * height), 0));
        return (int) brightnessSum;
    }

}

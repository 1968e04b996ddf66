/*
 * Opens system settings, web pages and other apps through intents. Failures are caught and logged
 * through LogHelper instead of being thrown. The settings and URL methods add
 * FLAG_ACTIVITY_NEW_TASK so that a context that is not an activity can start them.
 * isIntentSupported lets a caller check that something can handle an intent before launching it.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class IntentHelper {

    public static String TAG = IntentHelper.class.getSimpleName();


    public static boolean openAccessibilitySettings(Context context){
        // The result is false whenever the accessibility screen failed to open, even if the
        // fallback to general settings then succeeds.
        boolean result = true;
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            result = false;
            LogHelper.logx(e);
            // Fall back to the main settings screen
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }catch(Exception ex){

            }
        }
        return result;
    }

    public static void openURL(Context context, String url){
        try {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        catch(Exception e){
            // A null url fails at contains and ends up here as well.
            LogHelper.logx(TAG, "openURL", e );
        }
    }

    public static boolean isIntentSupported(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        // True when at least one activity resolves the intent; flags of 0 apply no extra
        // filtering.
        return mgr.queryIntentActivities(intent, 0).size() != 0;
    }

    public static boolean openApp(Context context, String packageName) {
        boolean result = true;
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            // A package that is not installed or has no launcher activity yields null here, and
            // the method returns false without throwing.
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(i);
            }else{
                result = false;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
            result = false;
        }
        return result;
    }

}

package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;

import java.util.Locale;

public class AppHelper {
    public static String TAG = AppHelper.class.getSimpleName();

    /**
     * Applies the language (a code such as "fr") to this context's resources, so strings and
     * layouts loaded through it afterwards use that language and its layout direction.
     */
    public static void setLocale(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The system language code, for example "en". setLocale does not change it.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Posts the runnable to the main thread; it runs later even when called from the main thread.
     */
    public static void postOnUi(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogHelper.logx(TAG, "getVersionName", e);
        }
        return "";
    }

    /**
     * The application's label; BackupUtil names the app's storage folder after it.
     */
    public static String getAppName(Context context) {
        return PackageHelper.getAppLabel(context);
    }
}

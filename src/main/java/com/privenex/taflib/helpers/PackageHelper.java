package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageHelper {
    public static String TAG = PackageHelper.class.getSimpleName();

    /**
     * This app's label.
     */
    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * True when the package has a home screen activity.
     */
    public static boolean isLauncher(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the package has an activity the launcher can start.
     */
    public static boolean isLaunchable(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * The packages with an activity for the action, each once.
     */
    public static List<String> getAppsByIntent(Context context, String action) {
        List<String> packages = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
            String pkg = info.activityInfo.packageName;
            if (!packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    /**
     * The app's files folder, ending with "/".
     */
    public static String getFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * The app's cache folder, for temporary files, ending with "/".
     */
    public static String getTmpDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/";
    }

    /**
     * The app's private data folder, ending with "/".
     */
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir + "/";
    }
}

package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {
    public static String TAG = MarketHelper.class.getSimpleName();

    /**
     * Opens this app's page in the store.
     */
    public static void showProductPage(Context context) {
        showProductPage(context, context.getPackageName());
    }

    /**
     * Opens the package's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public static void showProductPage(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            IntentHelper.openURL(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}

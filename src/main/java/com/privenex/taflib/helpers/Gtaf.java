/*
 * Keeps a weak reference to the application context for the whole process and offers screen-size
 * lookups and debug and beta flags built on it. init must run with a non-null context before
 * getContext, isDebug or isBeta, because those read the stored reference without checking it. The
 * screen methods pass straight to DisplayHelper and return one dimension of the size it reports.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

import java.lang.ref.WeakReference;

public class Gtaf {
    private static WeakReference sContextPtr;
    private static String TAG =  Gtaf.class.getSimpleName();

    public static void init(Context context){
        // A null context is ignored, and any context stored earlier stays in place.
        if (context!=null)
            sContextPtr = new WeakReference(context.getApplicationContext());
    }

    public static Context getContext(){
        // Returns null once the weakly held context has been cleared.
        return (Context) sContextPtr.get();
    }

    public static int getScreenHeight(Context context) {
        return DisplayHelper.getScreenSize(context).height;
    }

    public static int getScreenWidth(Context context) {
        return DisplayHelper.getScreenSize(context).width;
    }

    public static int getScreenRawHeight(Context context){
        return DisplayHelper.getScreenRawSize(context).height;
    }

    public static int getScreenRawWidth(Context context){
        return DisplayHelper.getScreenRawSize(context).width;
    }


    public static int getScreenNativeHeight(Context context){
        return DisplayHelper.getScreenNativeSize(context).height;
    }

    public static int getScreenNativeWidth(Context context){
        return DisplayHelper.getScreenNativeSize(context).width;
    }

    public static boolean isDebug() {
        return AppHelper.isDebug((Context) sContextPtr.get());
    }

    private static boolean mIsBeta = false;
    public static void setBeta(boolean isBeta) {
        mIsBeta = isBeta;
    }
    public static boolean isBeta() {
        // Beta is reported only while isDebug is true, so setBeta(true) alone does not make this
        // return true.
        return isDebug() && mIsBeta;
    }
}

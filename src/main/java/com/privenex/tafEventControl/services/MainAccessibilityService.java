/*
 * Accessibility service that publishes itself through static fields while the system has it
 * connected. It offers global actions (back, power dialog, notification shade, quick settings,
 * recents), each gated on the API level that introduced it. It reports the package of incoming
 * accessibility events to RunningAppsManager whenever that package changes. onServiceConnected
 * sets the shared instance and enabled flag, and onUnbind clears both through release. Callers
 * should check i() for null or isEnabled() before calling an action.
 */
package com.privenex.tafEventControl.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainAccessibilityService extends AccessibilityService {

    public static String TAG = MainAccessibilityService.class.getSimpleName();
    /**
     * True only between onServiceConnected and the release() call made from onUnbind.
     */
    public static boolean sIsEnabled = false;
    private static MainAccessibilityService sSharedInstance;
    /**
     * Set to an empty string on connect, so the first event carrying any non-empty package counts
     * as a change.
     */
    String mCurrentRunningPackage;

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");

        init();
    }

    private void init() {

    }




    /**
     * Returns null before the service connects and again after it is unbound.
     */
    public static MainAccessibilityService i(){
        return sSharedInstance;
    }

    public static boolean isEnabled() {
        return sIsEnabled;
    }



    public  void performBackAction()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    public  void openPowerDialog()
    {
        // The power dialog action exists only from Lollipop, a higher level than the other
        // actions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    public  void openNotificationPanel()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        }
    }

    public  void openQuickSettings()
    {
        // Quick settings needs JELLY_BEAN_MR1; on older releases this call does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        }
    }

    public  void openRecentApps()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            performGlobalAction(GLOBAL_ACTION_RECENTS);
        }
    }




    @Override
    public void onServiceConnected() {
        LogHelper.log(TAG, "onServiceConnected");
        // The instance and flag are published here rather than in onCreate, so static callers only
        // see a connected service.
        sSharedInstance = this;
        sIsEnabled = true;
        mCurrentRunningPackage = "";

    }



    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are ignored unless ApiHelper says the running-app watcher relies on
        // accessibility, and events without a package name are skipped.
        if ( ApiHelper.appsWatcherNeedsAccessibility() &&  event != null && event.getPackageName() != null) {
            String packageName = event.getPackageName().toString();
            LogHelper.log(TAG, "onAccessibilityEvent pkg " + packageName);
            // Only changes are forwarded: events from packages a, a, b reach RunningAppsManager as
            // a then b.
            if (!mCurrentRunningPackage.equals(packageName)) {
                mCurrentRunningPackage = packageName;

                RunningAppsManager.i().updateCurrentRunningApp(mCurrentRunningPackage);
            }
        }
    }


    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }



    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");

        // Static state is cleared before the superclass handles the unbind, so i() returns null
        // from here on.
        release();
        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
    }


    private void release() {
        sIsEnabled = false;
        sSharedInstance = null;
    }


}

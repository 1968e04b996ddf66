/*
 * Polls the system once per refresh delay for the package in the foreground and reports it to
 * RunningAppsManager. The singleton builds its HandlerThread in the constructor, so start can be
 * called right away; WatcherRunnable then runs once on the caller's thread and reposts itself to
 * that handler until stop. Newer platforms read foreground processes and report only a package
 * that was not foreground on the previous poll, while older ones read the top task every time and
 * rely on RunningAppsManager to drop repeats.
 */
package com.privenex.taflib.managers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.helpers.Gtaf;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Polls for the current running app on device including home app.
 * */

public class RunningAppsWatcher {
        public static String TAG = RunningAppsWatcher.class.getSimpleName();

        private static  class Loader{
            private static final RunningAppsWatcher INSTANCE = new RunningAppsWatcher();
        }
        private static int WATCHER_REFRESH_DELAY = 1000;
        /**
         * Delay between polls in milliseconds; a change applies from the next reschedule.
         */
        long mWatcherRefreshDelay = WATCHER_REFRESH_DELAY;
        private Context mContext;
        private boolean mIsSetup = false;



        private Handler mAsyncHandler;
        private HandlerThread mThread;

        private WatcherRunnable mWatcher = new WatcherRunnable();

        private RunningAppsWatcher() {
            mContext = Gtaf.getContext();
            setup();
        }

        public static RunningAppsWatcher i() {
            return Loader.INSTANCE;
        }

        public void setWatcherRefreshDelay(long delay){mWatcherRefreshDelay = delay;}




        public void setup() {
            if(!mIsSetup) {
                mThread = new HandlerThread("");
                mThread.start();
                mAsyncHandler = new Handler(mThread.getLooper());
                mIsSetup = true;
            }
        }
        public void start() {

            mWatcher.start();
        }

        public void stop() {

            // Any poll that still gets posted sees mIsRunning false and returns without
            // rescheduling.
            mAsyncHandler.removeCallbacksAndMessages(null);
            mWatcher.stop();
        }




        private  void onNewAppStarted(String packageName) {

            RunningAppsManager.i().updateCurrentRunningApp(packageName);
        }



        
        public class WatcherRunnable implements Runnable {
           boolean mIsRunning = false;
           List mOldActivePackages = new ArrayList();

            @Override
            public synchronized void  run() {
                if(mIsRunning){

                    String packageName;
                    // SDK_INT above KITKAT_WATCH (API 20) uses process importance; older versions
                    // use getRunningTasks.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        packageName = getActivePackage();
                    else
                        packageName = getActivePackageCompat();

                    // null means no newly foreground package this round, so nothing is reported.
                    if(packageName != null)
                        onNewAppStarted(packageName);


                    if(mIsRunning)
                        mAsyncHandler.postDelayed(this, mWatcherRefreshDelay);
                }
            }
            public synchronized void start() {
                // Already polling: a second chain would double the rate.
                if (mIsRunning) return;
                mIsRunning = true;
                // The first poll runs synchronously on the calling thread; later ones run on
                // mAsyncHandler's thread.
                run();
            }

            public synchronized void stop() {
                mIsRunning = false;
                // Forgetting the last foreground set makes the first poll after a restart report a
                // package again.
                mOldActivePackages.clear();
            }





            private  String getActivePackageCompat() {
                final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
                // Takes the package of the top activity of the most recent task.
                final ComponentName componentName =  runningTaskInfo.get(0).topActivity;
                return  componentName.getPackageName();
            }

            private String getActivePackage() {
                final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                final List<ActivityManager.RunningAppProcessInfo> processInfos= activityManager.getRunningAppProcesses();

                // this is the current active package
                List newActivePackages = new ArrayList();
                // this is the new opened package
                String newPackage = null;

                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {


                    // Only foreground processes with REASON_UNKNOWN and at least one package
                    // count; the first entry of pkgList stands for the process.
                    if (processInfo != null
                            && processInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
                            && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && processInfo.pkgList.length > 0
                    ) {
                        newActivePackages.add(processInfo.pkgList[0]);
                        // if new active package
                        if(newPackage == null && ! mOldActivePackages.contains(processInfo.pkgList[0]))
                            newPackage = processInfo.pkgList[0];
                    }
                }


                // This poll's set becomes the baseline for the next comparison.
                mOldActivePackages.clear();
                mOldActivePackages = newActivePackages;
                return newPackage;
            }


        }
    }

/*
 * Holds the package currently in front and broadcasts changes to registered listeners on a private
 * HandlerThread. A watcher feeds it through updateCurrentRunningApp, which does nothing until
 * start has been called and ignores repeats of the current package. Each change posts one task
 * that walks the listener list, so listeners run off the caller's thread and one at a time. stop
 * drops pending notifications and quits the thread; a later start builds a fresh one.
 */
package com.privenex.taflib.managers;

import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/**
 * 
 * RunningAppsManager.
 * manage and notify about running apps 
 * 
 * */
 
    
    public class RunningAppsManager {
        public static String TAG = RunningAppsManager.class.getSimpleName();

        public  interface RunningAppsListener {
             public void onRunningAppChanged(String activeApp);
        }
        private WeakArrayList
            mRunningAppsListeners;

        private String  mCurrentRunningApp;


        protected volatile HandlerThread mThread;
        protected volatile Handler mAsyncHandler;
        /**
         * volatile so updateCurrentRunningApp, which is not synchronized, sees the flag set by
         * start or stop on another thread.
         */
        protected volatile boolean mStarted = false;

        private static int RECENT_APPS_LIST_SIZE = 8;


        private  static class Loader
        {
            private static final RunningAppsManager INSTANCE = new RunningAppsManager();
        }
        private RunningAppsManager() {
            mRunningAppsListeners = new WeakArrayList();
            mCurrentRunningApp = "";
        }

        public static RunningAppsManager getInstance() {
            return Loader.INSTANCE;
        }

        public static RunningAppsManager i() {
            return Loader.INSTANCE;
        }


        public synchronized void start() {
            if(!mStarted) {

                mThread = new HandlerThread("");
                mThread.start();
                mAsyncHandler = new Handler(mThread.getLooper());

                mStarted = true;
            }
        }
        public synchronized void stop() {
            if(mStarted) {
                // Pending notifications are discarded rather than delivered before the looper
                // quits.
                mAsyncHandler.removeCallbacksAndMessages(null);
                mThread.getLooper().quit();
                mStarted = false;
            }
        }



        public String getRunningApp() {
            return mCurrentRunningApp;
        }


        public void updateCurrentRunningApp(String packageName) {
            if(!mStarted){
                LogHelper.log(TAG, "not started");
                return;
            }
            
            // packageName must be non-null; a repeat of the current package triggers no
            // notification.
            if(!packageName.equals(mCurrentRunningApp))
                onRunningAppChanged(packageName);
        }

        private void onRunningAppChanged(String packageName) {
            mCurrentRunningApp = packageName;
            LogHelper.log(TAG, "onRunningAppChanged : " + packageName);
            notifyRunningAppStateListeners();
        }

        public void addListener(RunningAppsListener listener) {
            mRunningAppsListeners.addUnique(listener);
        }

        public void removeListener(RunningAppsListener listener) {
            mRunningAppsListeners.remove(listener);
        }

        public void notifyRunningAppStateListeners() {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mCurrentRunningApp is read when the task runs, so if two changes land before
                    // it runs, listeners see the later value both times.
                    for (RunningAppsListener listener : (Iterable<RunningAppsListener>) mRunningAppsListeners) {
                        listener.onRunningAppChanged(mCurrentRunningApp);
                    }
                }
            });
        }







}

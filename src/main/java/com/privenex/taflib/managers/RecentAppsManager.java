/*
 * Keeps a wrap-around list of recently used packages and lets a caller step backward or forward
 * through it. After start registers it with RunningAppsManager, each running-app change arrives
 * through onRunningAppChanged and is inserted next to the current app. The get methods only
 * compute a neighbour, while the move methods also make that neighbour the current app. Launcher
 * packages stay in the list but are skipped by one extra step when navigating, as long as another
 * entry exists.
 */
package com.privenex.taflib.managers;

import android.content.Context;

import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;

public class RecentAppsManager implements RunningAppsManager.RunningAppsListener {
    public static String TAG = RecentAppsManager.class.getSimpleName();
    private Context mContext;
    private int mMaxRecentApps = RECENT_APPS_LIST_SIZE;

    private String mRunningApp;
    private static int RECENT_APPS_LIST_SIZE = 8;

    /**
     * Package names in navigation order; where an entry lands depends on which app was current
     * when it was added.
     */
    private ArrayList mRecentApps = new ArrayList();

    public static RecentAppsManager i() {
        return Loader.INSTANCE;
    }

    public RecentAppsManager() {
        loadDefault();
    }

    void loadDefault() {
        mRunningApp = "";

    }


    public synchronized void start(Context context) {
        mContext = context;
        // Each start begins with empty history; mContext must be set before callbacks arrive
        // because every PackageHelper check uses it.
        mRecentApps.clear();

        RunningAppsManager.i().addListener(this);

    }

    public void stop() {
        RunningAppsManager.i().removeListener(this);
    }



    public synchronized String moveToPreviousApp() {
        mRunningApp = getPreviousApp();
        return mRunningApp;
    }

    public synchronized String getPreviousApp() {
        String app = mRunningApp;

        if (!mRecentApps.isEmpty()) {
            // Example: list [A, B, C] with B current gives index 0 and A; if A is a launcher,
            // index wraps to 2 and C is returned. An unknown current app gives -1, then -2, so the
            // last entry is chosen.
            int index = mRecentApps.indexOf(mRunningApp);
            index--;
            if (index < 0) {
                index = mRecentApps.size() - 1;
            }

            app = (String) mRecentApps.get(index);
            if (PackageHelper.isLauncher(mContext, app) && mRecentApps.size() > 1) {
                index--;
                if (index < 0) {
                    index = mRecentApps.size() - 1;
                }

                app = (String) mRecentApps.get(index);
            }
        }

        return app;
    }

    public synchronized String moveToNextApp() {
        mRunningApp = getNextApp();
        return mRunningApp;
    }

    public synchronized String getNextApp() {
        String app = mRunningApp;

        if (!mRecentApps.isEmpty()) {
            // An unknown current app gives -1, which becomes 0, so the first entry is chosen.
            int index = mRecentApps.indexOf(mRunningApp);
            index++;
            if (index >= mRecentApps.size()) {
                index = 0;
            }

            app = (String) mRecentApps.get(index);
            if (PackageHelper.isLauncher(mContext, app) && mRecentApps.size() > 1) {
                index++;
                if (index >= mRecentApps.size()) {
                    index = 0;
                }

                app = (String) mRecentApps.get(index);
            }
        }

        return app;
    }


    private synchronized void addApp(String packageStr) {

        if (!PackageHelper.isLaunchable(mContext, packageStr)
                && !PackageHelper.isLauncher(mContext, packageStr))
            return;


        // Example: [A, B, C] with B current and new D gives pos 2 and [A, B, D, C]; a package
        // already listed keeps its place and only becomes current.
        if (!mRecentApps.contains(packageStr)) {
            int pos = 0;
            if (PackageHelper.isLauncher(mContext, mRunningApp)) {
                pos = mRecentApps.indexOf(getPreviousApp()) + 1;
            } else
                pos = mRecentApps.indexOf(mRunningApp) + 1;

            mRecentApps.add(pos, packageStr);
        }

        // Once an add brings the size to mMaxRecentApps (8), the entry at index 0 is dropped.
        if (mRecentApps.size() == mMaxRecentApps)
            mRecentApps.remove(0);

        mRunningApp = packageStr;
    }

    @Override
    public void onRunningAppChanged(String packageStr) {
        addApp(packageStr);
    }


    private static class Loader {
        private static final RecentAppsManager INSTANCE = new RecentAppsManager();
    }
}

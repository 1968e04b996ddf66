package com.privenex.tafEventControl.actions;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's action manager: the context the actions run with, the category ids and the
 * listeners told when the manager is released.
 */
public class BaseActionManager {
    public static String TAG = BaseActionManager.class.getSimpleName();

    public static String ID_CATEGORY_GENERAL = "categoryGeneral";
    public static String ID_CATEGORY_APPS = "categoryApps";
    public static String ID_CATEGORY_COMMUNICATION = "categoryCommunication";
    public static String ID_CATEGORY_NAV = "categoryNav";
    public static String ID_CATEGORY_MEDIA = "categoryMedia";
    public static String ID_CATEGORY_SETTINGS = "categorySettings";
    public static String ID_CATEGORY_SYSTEM = "categorySystem";

    private Context mContext;
    private List mReleaseListeners = new ArrayList();

    public BaseActionManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A listener registered again is kept once.
     */
    public synchronized void registerReleaseListener(ReleaseListener listener) {
        if (!mReleaseListeners.contains(listener)) {
            mReleaseListeners.add(listener);
        }
    }

    /**
     * Calls every registered listener once, then forgets them.
     */
    public synchronized void release() {
        for (Object listener : mReleaseListeners) {
            ((ReleaseListener) listener).onRelease(mContext);
        }
        mReleaseListeners.clear();
    }

    public static abstract class ReleaseListener {
        public abstract void onRelease(Context context);
    }
}

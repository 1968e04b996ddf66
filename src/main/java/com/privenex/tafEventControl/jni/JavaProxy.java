package com.privenex.tafEventControl.jni;

import android.content.Context;

import com.privenex.tafEventControl.EventControlApp;
import com.privenex.tafEventControl.helpers.LogReporter;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.MsgHelper;

/**
 * Exposes a few Java operations (orientation, toasts, logging) through a singleton.
 */
public class JavaProxy {

    static String TAG = JavaProxy.class.getSimpleName();
    /**
     * Static, so it is shared by all callers and keeps growing; nothing here clears it.
     */
    public static String nativeLog = "";
    Context mContext;

    /**
     * Singleton
     * @return The singleton instance
     */
    public static JavaProxy getInstance() {
        return Loader.INSTANCE;
    }


    /**
     * The context is read once, when the holder class first initializes, and then kept for the
     * life of the singleton.
     */
    public JavaProxy () {
        mContext = EventControlApp.getContext();
    }

    /**
     * Returns the relative screen orientation angle
     * @return
     */
    public  int getScreenOrientationAngle(){
        return DisplayHelper.getRelativeScreenOrientationAngle(mContext);
    }

    /**
     * Displays a Toast message
     * @param v
     */
    public void toast (String v)   {
        MsgHelper.toast(mContext, v);
    }

    /**
     * Displays a Toast message
     * @param v
     */
    public void toastLong (String v)   {
        MsgHelper.toastSlow(mContext, v);
    }

    /**
     * Appends the value to the native log and to the LogReporter
     */
    public void addLogVal(String v) {
        // Every value goes to both nativeLog and LogReporter, one line each.
        nativeLog += v + "\n";
        LogReporter.addLogVal(v);
    }


    private static class Loader {
        private static final JavaProxy INSTANCE = new JavaProxy();
    }
}

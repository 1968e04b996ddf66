/*
 * A singleton bridge to the native library, which the static initializer loads when the class is
 * first initialised. Construction creates a main-thread handler and a started background handler
 * thread. It then registers this object with the native side before native init, so native code
 * holds a reference back to Java from the start. The public methods are thin wrappers over static
 * native calls. The two prefs setters first gather paths, display metrics, rotation and SDK level
 * from helpers.
 */
package com.privenex.tafEventControl.jni;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafEventControl.server.NativeEventorHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;

/**
 * Bridge between the Java side and the native library.
 */

public class JniProxy {
    private  static String TAG  = "AppJni";
    private static JniProxy sInstance;
    private Context mContext;

    private volatile Handler mUiHandler;
    private volatile HandlerThread mThread;
    private volatile Handler mAsyncHandler;

    /**
     * Singleton
     * @return The singleton instance
     */
    public static synchronized JniProxy i(Context ctx) {
        if(sInstance == null) {
            sInstance = new JniProxy(ctx);
        }
        return sInstance;
    }

    public JniProxy(Context ctx) {
        mContext = ctx;
        init ();
    }


    public void init () {
        LogHelper.log(TAG, "init");
        mUiHandler = new Handler(Looper.getMainLooper());

        // The thread is started before getLooper, because an unstarted HandlerThread has no looper
        // to return.
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());

        // keep a reference of the java side, to call it from the native side
        jniSetListener (this);
        // The listener is set first, so the native side already has this object when it
        // initialises.
        jniInit();


    }

    public void updatePrefs () {
        jniUpdatePrefs ();
    }


    public boolean sendEventorAction (int action) {
        return jniSendEventorAction (action);
    }

    public boolean cleanEventorTraces () {
        return jniCleanEventorTraces ();
    }

    public boolean isEventorReady () {
        return jniIsEventorReady ();
    }


    /**
     * Sends the static prefs (paths, native screen size, a size of 2dp in pixels and the SDK version)
     * to the native side.
     */
    public void setEventorStaticPrefs () {

        String mEventorServerPath = NativeEventorHelper.getServerPath(mContext);
        String mSignalsSpacePath = PackageHelper.getTmpDir(mContext);
        String mAppDataPath = PackageHelper.getDataDir(mContext);

        int nativeDisplayWidth = Gtaf.getScreenNativeWidth(mContext);
        int nativeDisplayHeight = Gtaf.getScreenNativeHeight(mContext);
        // Twice the pixel size of 1 dp; for example, if dpToPx returns 3 for 1 dp, tmpSize is 6.
        int tmpSize = 2 * DisplayHelper.dpToPx(mContext, 1);
        int currentRotation = DisplayHelper.getRelativeScreenOrientationAngle(mContext);
        int androidSdkVersion = android.os.Build.VERSION.SDK_INT;

        jniSetEventorStaticPrefs (mEventorServerPath, mSignalsSpacePath, mAppDataPath,
                nativeDisplayWidth, nativeDisplayHeight, tmpSize, androidSdkVersion);

    }

    /**
     * Sends the native screen center, the current rotation and the given values to the native side.
     * @param type
     * @param isEnabled
     */
    public void setEventorDynamicPrefs (int type,  boolean isEnabled) {
        Size nativeDisplaySize = DisplayHelper.getScreenNativeSize(mContext);
        // Integer division floors the centre: a 1081 by 2340 native size gives 540 and 1170.
        int nativeDisplayCenterX = nativeDisplaySize.width/2;
        int nativeDisplayCenterY = nativeDisplaySize.height/2;
        int currentRotation = DisplayHelper.getRelativeScreenOrientationAngle(mContext);

        // The cast keeps only the low 8 bits of type; for example, 300 is sent as 44.
        jniSetEventorDynamicPrefs (nativeDisplayCenterX, nativeDisplayCenterY, currentRotation, (byte)type, isEnabled);
    }


    private static native void jniInit () ;
    private static native void jniSetListener ( Object javaObject) ;
    private static native void jniSetEventorDynamicPrefs (int nativeDisplayCenterX, int nativeDisplayCenterY, int currentRotation, byte type, boolean isEnabled) ;
    private static native void jniSetEventorStaticPrefs (String mEventorServerPath, String mSignalsSpacePath, String mAppDataPath,
                                                         int nativeDisplayWidth,
                                                         int nativeDisplayHeight,
                                                         int tmpSize,
                                                         int androidSdkVersion) ;
    private static native void jniUpdatePrefs();
    private static native boolean jniSendEventorAction(int action);
    private static native boolean jniCleanEventorTraces();

    private static native boolean jniIsEventorReady();



    static {
        // This runs during class initialisation, before any native method can be called. If the
        // library cannot be loaded, an UnsatisfiedLinkError is thrown there.
        System.loadLibrary("tafeventcontrol");
    }
}

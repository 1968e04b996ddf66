/*
 * Toggles the camera flash as a torch. run() either opens the camera with torch flash mode and a
 * dummy preview, or hands the camera back on a background thread. The camera, the on/off flag and
 * the mutex are static, so every TorchAction instance shares one camera and one state. The light
 * is also turned off in two other cases: when the manager calls the shared release listener, and
 * when a running-app change names a package that can answer an image-capture intent. That
 * running-app event reaches the action through a listener that holds it only by weak reference.
 */
package com.privenex.tafEventControl.actions.actions.general;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class TorchAction extends Action {

    public static String TAG = TorchAction.class.getSimpleName();
    public static String ID = "torch";

    private static Camera sCam;
    /**
     * Set to true only after the preview has started. turnOffLight() clears it. run() reads it to
     * choose between turning the light on and turning it off.
     */
    private static Boolean sIsLightOn = false;
    /**
     * One shared listener instance. turnOnLight() registers it each time the light comes on, so a
     * release from the manager can switch the torch off.
     */
    private static ReleaseListenerImpl sReleaseListener = new ReleaseListenerImpl();

    /**
     * Taken by turnOffLight() and onRunningAppChanged(). turnOnLight() does not take it.
     */
    static Object sMutex = new Object();

    /**
     * The RunningAppsManager keeps this listener. The listener holds the action only weakly, so
     * this registration alone does not keep the action alive.
     */
    RunningAppsListener mRunningAppsListener;

    public TorchAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_torch),
                R.attr.ic_gaction_torch);
        // Runs on every construction, so each instance adds its own listener to the
        // RunningAppsManager singleton.
        init();
    }


    private void init() {
        mRunningAppsListener = new RunningAppsListener(this);
        RunningAppsManager.getInstance().addListener(mRunningAppsListener);
    }

    @Override
    public void run() {
        if (sIsLightOn) {
            turnOffLight();
        } else {
            turnOnLight();
        }
    }


    private void turnOnLight() {
        try {
            // Any exception from here on, including a failure to open the camera, ends in the
            // catch block below.
            sCam = Camera.open();
            Camera.Parameters p = sCam.getParameters();
            List<String> flashModes = p.getSupportedFlashModes();
            // Without torch mode the camera is handed back and sIsLightOn stays false.
            if ((flashModes == null) || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                releaseCamAsync();
                return;
            }
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            sCam.setParameters(p);
            // dummy texture so the preview can be started
            SurfaceTexture st = new SurfaceTexture(0);
            sCam.setPreviewTexture(st);
            sCam.startPreview();

            sIsLightOn = true;
            // set the release listener
            registerReleaseListener(sReleaseListener);

        } catch (Exception e) {
            LogHelper.logx(e);
            releaseCamAsync();
        }
    }


    /**
     * Static so the static release listener can call it without an instance. The flag is cleared
     * even when sCam is null. sCam itself is not reset and keeps its old reference until the next
     * open.
     */
    private static void turnOffLight() {
        synchronized (sMutex) {
            try {
                if (sCam != null) {
                    releaseCamAsync();
                }
                sIsLightOn = false;
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    /**
     * Runs on a new thread so the caller does not wait for stopPreview() and release(). The thread
     * reads sCam when it runs, not when it is started.
     */
    static void releaseCamAsync()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.log(TAG,"start release sCam");
                    // The preview is stopped and the callback cleared before release(). Any
                    // exception is only logged.
                    sCam.stopPreview();
                    sCam.setPreviewCallback(null);
                    sCam.release();
                    LogHelper.log(TAG,"end release sCam");

                } catch (Exception e) {
                    LogHelper.logx(e);
                }
            }
        }).start();

    }


    // we need to turn off the flash when the camera is used
    private void onRunningAppChanged(String packageName) {
        // The flag is checked first, so the package query only runs while the light is on.
        synchronized (sMutex) {
            if (sIsLightOn) {
                List<String> imageCaptureApps = PackageHelper.getAppsByIntent(getContext(), MediaStore.ACTION_IMAGE_CAPTURE);
                // The light goes off only when the new foreground package is one of the apps that
                // answer ACTION_IMAGE_CAPTURE.
                if (imageCaptureApps.contains(packageName)) {
                    turnOffLight();
                }
            }
        }
    }


    /**
     * A static nested class, so it holds no TorchAction reference. It acts only if the shared flag
     * says the light is on.
     */
    public static class ReleaseListenerImpl extends BaseActionManager.ReleaseListener {

        @Override
        public void onRelease(Context context) {
            LogHelper.log(TAG, "onRelease");
            if (sIsLightOn) {
                turnOffLight();
            }
        }
    }

    /**
     * Static with a weak reference, so once the action has been collected, events are ignored by
     * the null check.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
        WeakReference outerPtr;

        public RunningAppsListener(TorchAction outer) {
            this.outerPtr = new WeakReference(outer);
        }

        @Override
        public void onRunningAppChanged(String packageName) {
            TorchAction action = (TorchAction) outerPtr.get();
            if (action != null) {
                action.onRunningAppChanged(packageName);
            }
        }
    }

}

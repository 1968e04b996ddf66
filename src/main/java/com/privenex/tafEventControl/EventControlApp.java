package com.privenex.tafEventControl;

import android.app.Application;
import android.content.Context;

import com.privenex.tafEventControl.actions.util.AnchorOverlay;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.Gtaf;

/**
 * Application base: keeps the application context for the static getters and hands it to Gtaf.
 */
public class EventControlApp extends Application {
    public static String TAG = EventControlApp.class.getSimpleName();

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Gtaf.init(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The shared overlay, the same instance BaseServer shows and hides.
     */
    public static AnchorOverlay getAnchorOverlay() {
        return AnchorOverlay.i(sContext);
    }

    /**
     * Null while the accessibility service is not connected.
     */
    public static MainAccessibilityService getAccessibilityService() {
        return MainAccessibilityService.i();
    }
}

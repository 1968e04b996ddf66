/*
 * Runs one-off preference migrations after an upgrade. Every step whose threshold is above
 * oldVersion runs in ascending order, so upgrading from 5 runs update11 then update23;
 * currentVersion is not read.
 */
package com.privenex.rapidos.utils;

import com.privenex.rapidos.App;
import com.privenex.taflib.helpers.GraphicsHelper;

public class UpdateUtil {
    public static void runUpdates(int oldVersion, int currentVersion) {
        if (oldVersion < 11) {
            update11();
        }
        if (oldVersion < 23) {
            update23();
        }
    }
    public static void update23() {
        App.getPrefHelper().setEnableTorchAction(true);
    }
    public static void update11() {
        // Makes the stored background colour fully opaque and then sets transparency separately to
        // 50.
        int color =  GraphicsHelper.setColorAlpha(App.getUiPrefHelper().getGesturePanelBackgroundColor(), 1f);
        App.getUiPrefHelper().setGesturePanelBackgroundColor(color);
        App.getUiPrefHelper().setGesturePanelTransparency(50);
    }

}

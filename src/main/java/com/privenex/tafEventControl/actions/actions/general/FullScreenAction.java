/*
 * Toggles the anchor overlay between fullscreen and normal through the app-wide EventControlApp
 * accessor. The action is reported as supported only on Android 4.0 (ICE_CREAM_SANDWICH) and
 * later.
 */
package com.privenex.tafEventControl.actions.actions.general;

import android.os.Build;

import com.privenex.tafEventControl.EventControlApp;
import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;

public class FullScreenAction extends Action {
    public static String ID = "fullscreen";

    public FullScreenAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_fullscreen), R.attr.ic_gaction_fullscreen);
    }


    @Override
    public void run() {
        // The state is logged before toggling, so the log shows the state being left, not the new
        // one.
        LogHelper.log("isFullscreen : " + EventControlApp.getAnchorOverlay().isFullscreen());
        EventControlApp.getAnchorOverlay().toggleFullscreenOnUI();
    }

    @Override
    public boolean isSupported() {
        // Returns false below API level 14 (ICE_CREAM_SANDWICH) and true from it upward.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

}

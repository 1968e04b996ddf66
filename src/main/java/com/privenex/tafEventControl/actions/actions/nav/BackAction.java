/*
 * Sends a global back press through the accessibility service. run() does nothing while the
 * service is not enabled. It reports that it needs that service and API 16 (Jelly Bean) or later.
 */
package com.privenex.tafEventControl.actions.actions.nav;

import android.os.Build;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.ResHelper;

public class BackAction extends Action {

    public static String ID = "back";

    public BackAction(BaseActionManager manager) {
        super(manager,ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_back), R.attr.ic_gaction_back);
    }

    @Override
    public void run() {
        // The service instance from i() is only touched after isEnabled() returns true.
        if( MainAccessibilityService.isEnabled()) {
            MainAccessibilityService.i().performBackAction();
        }
    }

    @Override
    public boolean requiresAccessibilityService() {
        return true;
    }

    @Override
    public boolean isSupported() {
        // JELLY_BEAN is API level 16. Earlier versions report the action as unsupported.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }
}

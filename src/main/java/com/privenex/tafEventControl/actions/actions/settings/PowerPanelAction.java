/*
 * Opens the power dialog through the accessibility service. run() silently does nothing while the
 * service is disabled. It reports that it needs the service and API 21 (Lollipop) or later.
 */
package com.privenex.tafEventControl.actions.actions.settings;

import android.os.Build;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.ResHelper;

public class PowerPanelAction extends Action {

    public static String ID = "powerPanel";

    public PowerPanelAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_powerPanel),
                R.attr.ic_gaction_power_panel);

    }

    @Override
    public void run() {
        // The isEnabled() guard keeps run() from touching i() while the accessibility service is
        // not running.
        if( MainAccessibilityService.isEnabled()) {
            MainAccessibilityService.i().openPowerDialog();
        }
    }

    @Override
    public boolean requiresAccessibilityService() {
        return true;
    }

    @Override
    public boolean isSupported() {
        // this is new device only
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }


}

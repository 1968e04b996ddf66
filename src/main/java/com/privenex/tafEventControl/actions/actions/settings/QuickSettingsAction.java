/*
 * Opens the quick settings panel through the accessibility service. run() silently does nothing
 * while the service is disabled. It reports that it needs the service and API 17 (Jelly Bean MR1)
 * or later.
 */
package com.privenex.tafEventControl.actions.actions.settings;

import android.os.Build;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.ResHelper;

public class QuickSettingsAction extends Action {

    public static String ID = "quickSettings";

    public QuickSettingsAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_quickSettings),
                R.attr.ic_gaction_quick_settings);
    }

    @Override
    public void run() {
        // The isEnabled() guard keeps run() from touching i() while the accessibility service is
        // not running.
        if( MainAccessibilityService.isEnabled()) {
            MainAccessibilityService.i().openQuickSettings();
        }

    }

    @Override
    public boolean requiresAccessibilityService() {
        return true;
    }

    @Override
    public boolean isSupported() {
        // JELLY_BEAN_MR1 is API level 17, one level above the minimum of the back and recent-apps
        // actions.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

}

/*
 * Pulls down the notification panel through the accessibility service. run() silently does nothing
 * while the service is disabled. It reports that it needs the service and API 16 (Jelly Bean) or
 * later.
 */
package com.privenex.tafEventControl.actions.actions.settings;

import android.os.Build;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.ResHelper;

public class NotificationPanelAction extends Action {

    public static String ID = "notificationPanel";

    public NotificationPanelAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_notificationPanel),
                R.attr.ic_gaction_notification_panel);

    }

    @Override
    public void run() {
        // The isEnabled() guard keeps run() from touching i() while the accessibility service is
        // not running.
        if( MainAccessibilityService.isEnabled()) {
            MainAccessibilityService.i().openNotificationPanel();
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

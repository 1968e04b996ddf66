package com.privenex.tafEventControl.actions.actions.apps;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RecentAppsManager;

public class NextAppAction extends Action {

    public static String ID = "nextApp";

    public NextAppAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_nextApp),
                R.attr.ic_gaction_next_app);
    }

    @Override
    public void run() {
        // Opens the app after the running one in the recent apps list. The list is empty until
        // an app has been seen, and then the package is "".
        String app = RecentAppsManager.i().moveToNextApp();
        if (!app.isEmpty()) {
            IntentHelper.openApp(mContext, app);
        }
    }

    /**
     * The recent apps list is fed by the running app, which from API 22 only the accessibility
     * service reports.
     */
    @Override
    public boolean requiresAccessibilityService() {
        return ApiHelper.appsWatcherNeedsAccessibility();
    }
}

package com.privenex.tafEventControl.actions.actions.apps;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.tafshell.helpers.ProcessHelper;

public class KillAppAction extends Action {

    public static String TAG = KillAppAction.class.getSimpleName();
    public static String ID = "killApp";

    public KillAppAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_killApp),
                R.attr.ic_gaction_kill_app);
    }

    @Override
    public void run() {
        String app = RunningAppsManager.i().getRunningApp();
        LogHelper.log(TAG, "kill : " + app);
        // suKillProcess matches any process line containing the name, so an empty name would
        // match every process.
        if (!app.isEmpty()) {
            ProcessHelper.suKillProcess(app);
        }
    }

    @Override
    public boolean requiresRoot() {
        return true;
    }

    /**
     * The running app is known, from API 22, only through the accessibility service.
     */
    @Override
    public boolean requiresAccessibilityService() {
        return ApiHelper.appsWatcherNeedsAccessibility();
    }
}

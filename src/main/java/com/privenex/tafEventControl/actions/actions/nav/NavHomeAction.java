package com.privenex.tafEventControl.actions.actions.nav;

import android.content.Intent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class NavHomeAction extends Action {

    public static String ID = "navHome";

    public NavHomeAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_navHome),
                R.attr.ic_gaction_nav_home);
    }

    @Override
    public void run() {
        // The home screen through the launcher's HOME intent, so no accessibility service is
        // needed. NEW_TASK is required when starting from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}

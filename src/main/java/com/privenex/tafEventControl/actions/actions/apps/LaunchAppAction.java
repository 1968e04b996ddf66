package com.privenex.tafEventControl.actions.actions.apps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.ruic.listDialog.DefaultListDialog;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens the app chosen in a list of the launchable apps. The chosen package is the only
 * parameter; the title and icon shown for the action are that app's.
 */
public class LaunchAppAction extends Action implements DefaultListDialog.ItemSelectionListener {
    public static String ID = "launchApp";
    public static String PARAM_PACKAGE = "paramPackage";

    AppsFactory mAppsFactory;

    public LaunchAppAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_launchApp),
                R.attr.ic_gaction_launch_app);
        init();
    }

    private void init() {
        mAppsFactory = new AppsFactory();
    }

    /**
     * An empty package means no app is chosen: run() opens nothing and areParamsSet() is false.
     */
    public void resetParams() {
        setParam(PARAM_PACKAGE, "");
    }

    @Override
    public void run() {
        String pkg = getParam(PARAM_PACKAGE);
        if (!pkg.isEmpty()) {
            IntentHelper.openApp(mContext, pkg);
        }
    }

    @Override
    public boolean areParamsSet() {
        return !getParam(PARAM_PACKAGE).isEmpty();
    }

    @Override
    public boolean hasParamTitle() {
        return true;
    }

    /**
     * The app's label, or "" when no app is chosen or it is no longer installed.
     */
    @Override
    public String getParamTitle() {
        String title = "";
        String pkg = getParam(PARAM_PACKAGE);
        if (!pkg.isEmpty()) {
            try {
                PackageManager pm = mContext.getPackageManager();
                title = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            } catch (PackageManager.NameNotFoundException ex) {
                LogHelper.logx(ex);
            }
        }
        return title;
    }

    @Override
    public boolean hasParamIcon() {
        return true;
    }

    /**
     * The app's icon, or null when no app is chosen or it is no longer installed.
     */
    @Override
    public Drawable getParamIcon() {
        Drawable icon = null;
        String pkg = getParam(PARAM_PACKAGE);
        if (!pkg.isEmpty()) {
            try {
                icon = mContext.getPackageManager().getApplicationIcon(pkg);
            } catch (PackageManager.NameNotFoundException ex) {
                LogHelper.logx(ex);
            }
        }
        return icon;
    }

    @Override
    public void showSettingsUi() {
        String title = mContext.getResources().getString(R.string.gaction_title_launchApp);

        DefaultListDialog dialog = new DefaultListDialog(title, mAppsFactory);
        dialog.setTheme(getDynamicDialogTheme());
        dialog.addItemSelectionListener(this);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onItemSelected(Entry item) {
        // The entry id is the package name, as buildEntries sets it.
        setParam(PARAM_PACKAGE, item.getId());
        notifyParamsChanged();
    }

    /**
     * Lists every app with a launcher activity, once per package, sorted by title.
     */
    class AppsFactory implements DefaultListDialog.EntryFactory {
        @Override
        public Drawable buildIcon(Entry entry) {
            ResolveInfo resolveInfo = entry.data().getParcelable("RESOLVE_INFO");
            return resolveInfo.loadIcon(mContext.getPackageManager());
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            return null;
        }

        @Override
        public List buildEntries() {
            List<Entry> entries = new ArrayList<>();
            Set<String> packages = new HashSet<>();
            PackageManager pm = mContext.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo info : resolveInfoList) {
                String pkg = info.activityInfo.packageName;
                // An app with several launcher activities is listed once; openApp opens its
                // default one.
                if (packages.add(pkg)) {
                    CharSequence title = info.loadLabel(pm);
                    Entry entry = new Entry(pkg, (title != null) ? title.toString() : pkg);
                    entry.data().putParcelable("RESOLVE_INFO", info);
                    entries.add(entry);
                }
            }
            Collections.sort(entries, ALPHA_COMPARATOR);
            return entries;
        }
    }

    private static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        Collator sCollator = Collator.getInstance();

        public int compare(Entry lhs, Entry rhs) {
            return sCollator.compare(lhs.getTitle(), rhs.getTitle());
        }
    };
}

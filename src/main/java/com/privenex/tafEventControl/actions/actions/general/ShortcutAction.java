/*
 * Lets the user pick an app that offers launcher shortcuts, runs that app's shortcut-creation
 * screen, and stores the result so run() can launch it later. showSettingsUi lists every activity
 * answering ACTION_CREATE_SHORTCUT, built by ShortcutsFactory and sorted by title. onItemSelected
 * stores the icon resource and package, then starts the chosen activity with request code 1.
 * onActivityResult saves the returned intent as a URI string plus the name and notifies listeners,
 * and run() parses that URI back into an intent. areParamsSet requires all four parameters.
 */
package com.privenex.tafEventControl.actions.actions.general;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.ruic.listDialog.DefaultListDialog;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;

import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutAction extends Action implements DefaultListDialog.ActivityListener,
        DefaultListDialog.ItemSelectionListener {
    public static String ID = "shortcut";
    public static String PARAM_URI = "paramUri";
    public static String PARAM_NAME = "paramName";
    public static String PARAM_ICON = "paramIcon";
    public static String PARAM_PACKAGE = "paramPackage";

    /**
     * Created once in init and reused as the entry source for each list dialog shown.
     */
    ShortcutsFactory mShortcutsFactory;
    public ShortcutAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager
                        .getContext(), R.string.gaction_title_shortcut),
                R.attr.ic_gaction_shortcut);
        init();
    }

    private void init() {
        mShortcutsFactory = new ShortcutsFactory();
    }

    public void resetParams() {
        // An icon id of 0 means no icon: areParamsSet then returns false and getParamIcon returns
        // null.
        setParam(PARAM_ICON, 0);
        setParam(PARAM_URI, "");
        setParam(PARAM_NAME, "");
        setParam(PARAM_PACKAGE, "");
    }

    @Override
    public void run() {
        // A null intent from an empty or unparsable URI means nothing is started.
        Intent intent = getIntentParam();
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean areParamsSet() {
        // All four values must be present. A shortcut whose app reports icon resource 0 never
        // counts as configured.
        return (!getParam(PARAM_PACKAGE).isEmpty()
                && !getParam(PARAM_NAME).isEmpty()
                && !getParam(PARAM_URI).isEmpty()
                && getIntParam(PARAM_ICON) > 0);
    }

    @Override
    public boolean hasParamIcon() {
        return true;
    }

    @Override
    public Drawable getParamIcon() {
        Drawable icon = null;
        try {
            int resId = getIntParam(PARAM_ICON);
            String pkg = getParam(PARAM_PACKAGE);

            LogHelper.log("getParamIcon " + resId);
            LogHelper.log("pkg " + pkg);
            if (!pkg.isEmpty() && resId > 0) {
                Resources res = mContext.getPackageManager()
                        .getResourcesForApplication(pkg);
                icon = ResourcesCompat.getDrawable(res, resId, null);
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return icon;
    }

    public boolean hasParamTitle() {
        return true;
    }

    public String getParamTitle() {
        return getParam(PARAM_NAME);
    }

    @Override
    public void showSettingsUi() {
        String title = mContext.getResources().getString(R.string.gaction_title_shortcut);

        DefaultListDialog dialog = new DefaultListDialog(title, mShortcutsFactory);
        // The theme is set before show so it applies when the dialog is built.
        dialog.setTheme(getDynamicDialogTheme());
        dialog.addItemSelectionListener(this);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onItemSelected, so other results, cancellations and empty replies
        // are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1
                && data != null) {
            Intent intent = null;
            String name = null;
            String uri = null;
            intent = data
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

            // toUri(0) produces the string that getIntentParam later turns back into an intent
            // with parseUri(uri, 0). A missing intent is stored as an empty string.
            uri = (intent != null) ? intent.toUri(0) : "";
            // A null name becomes an empty string, keeping the empty-string convention that
            // resetParams sets and areParamsSet checks.
            name = (name != null) ? name : "";
            setParam(PARAM_URI, uri);
            setParam(PARAM_NAME, name);
            notifyParamsChanged();
        }
    }

    private Intent getIntentParam() {
        Intent intent = null;
        String uri = getParam(PARAM_URI);
        if (!uri.isEmpty()) {
            try {
                // A malformed URI is logged and gives null, which makes run() a no-op.
                intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                LogHelper.logx(e);
            }
        }
        return intent;
    }

    @Override
    public void onItemSelected(Entry item) {
        // The bundle key RESOLVE_INFO is the one buildEntries stores and buildIcon also reads.
        ResolveInfo resolveInfo = item.data()
                .getParcelable("RESOLVE_INFO");
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.setClassName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);

        // These two are stored before the result arrives. If the user cancels, the new icon and
        // package stay alongside the previous URI and name.
        setParam(PARAM_ICON, resolveInfo.getIconResource());
        setParam(PARAM_PACKAGE, resolveInfo.activityInfo.packageName);

        startActivityForResult(intent, 1);
    }

    /**
     * An inner class, so it reaches mContext of the enclosing action for package queries and icon
     * loading.
     */
    class ShortcutsFactory implements DefaultListDialog.EntryFactory {
        @Override
        public Drawable buildIcon(Entry entry) {
            ResolveInfo resolveInfo = entry.data()
                    .getParcelable("RESOLVE_INFO");
            PackageManager pm = mContext.getPackageManager();
            return resolveInfo.loadIcon(pm);
        }

        @Override
        public Drawable buildEndIcon(Entry item) {
            return null;
        }

        @Override
        public List buildEntries() {
            List<Entry> entries = new ArrayList<>();
            List<ResolveInfo> resolveInfoList = null;
            resolveInfoList = new ArrayList();
            PackageManager pm = mContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            // Every activity declaring ACTION_CREATE_SHORTCUT becomes one entry. If none are
            // installed, the list is empty.
            resolveInfoList
                    .addAll(pm.queryIntentActivities(intent, 0));

            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo info = resolveInfoList.get(i);

                CharSequence title = info.loadLabel(pm);
                LogHelper.log("loadLabel " + title);

                // When the label is missing, the activity's class name is shown instead, so the
                // title can still be empty.
                if (title == null) {
                    title = info.activityInfo.name;
                }

                String titleStr = null;
                if (title != null) {
                    titleStr = title.toString();
                }
                LogHelper.log("info.activityInfo.name "
                        + info.activityInfo.name);
                String packageName = info.activityInfo.packageName;

                // Each entry is keyed by its package name, so two shortcut activities from one app
                // share the same key.
                Entry entry = new Entry(packageName, titleStr);
                entry.data().putParcelable("RESOLVE_INFO", info);

                entries.add(entry);
            }
            // Entries are sorted by title in the user's locale rather than by raw character codes.
            Collections.sort(entries, ALPHA_COMPARATOR);
            return entries;
        }
    }


    /**
     * A single Collator for the default locale is created once and shared by every comparison made
     * through this comparator.
     */
    private static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        Collator sCollator = Collator.getInstance();

        public final int compare(Entry lhs, Entry rhs) {
            return sCollator.compare(lhs.getTitle(), rhs.getTitle());
        }
    };
}

/*
 * Shows a themed list dialog where the user picks an action from the categories supplied by the
 * action manager. show builds an inner factory and hands it to DefaultListDialog, which then calls
 * back into the factory for entries, leading icons and trailing icons. Every callback resolves the
 * entry id to an Action through App.getActionManager, and each icon callback reads the activity
 * through a weak reference that show has to set first. A choice is delivered to the listener
 * passed to show.
 */
package com.privenex.rapidos.actions;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.ActionEntry;
import com.privenex.tafEventControl.ruic.listDialog.DefaultListDialog;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActionSelectorDialog implements DefaultListDialog.ItemSelectionListener {
    DefaultListDialog mActionListDialog;
    /**
     * Weak so the factory callbacks do not keep the activity alive after it is destroyed; each
     * callback checks for null.
     */
    WeakReference mActivityPtr;



    private ActionListFactory mActionListFactory;


/**
 * Must run before any factory callback, since it sets the weak reference the callbacks read.
 */
public void show(Activity activity, DefaultListDialog.ItemSelectionListener listener){
    mActivityPtr = new WeakReference(activity);

    mActionListFactory = new ActionListFactory();

    String title = activity.getResources().getString(R.string.gaction_dialogTitle);

    mActionListDialog =  new DefaultListDialog(title,
            mActionListFactory, R.layout.list_item_actionlist);

    // Selections go to this listener, not to this object's own onItemSelected.
    mActionListDialog.addItemSelectionListener(listener);


    FragmentManager fragmentManager = activity.getFragmentManager();

    mActionListDialog.setTheme(ThemeHelper.getResourceId(activity, R.attr.customDynamicDialog));
    mActionListDialog.show(fragmentManager, null);

}



    @Override
    public void onItemSelected(Entry selectedEntry) {

    }



    class ActionListFactory implements DefaultListDialog.EntryFactory{

        @Override
        public Drawable buildIcon(Entry entry) {

            Drawable drawable = null;
            // Returns null when the activity is already gone, so the row has no icon.
            Activity activity = (Activity)mActivityPtr.get();

            if(activity != null) {
                try {
                    Action action = App.getActionManager().getAction(entry.getId());

                    if(action == null)
                        return null;

                    drawable = new BitmapDrawable(activity.getResources(),
                            BitmapFactory.decodeResource(activity.getResources(), action.getIconResId(activity)));

                    // Only child rows are tinted; a top-level category entry has no parent and
                    // keeps its original colours.
                    if(entry.getParent() != null){
                        drawable = AppUtil.tintActionIcon(activity, drawable);
                    }

                } catch (Exception ex) {
                    LogHelper.logx(ex);
                }
            }
            return drawable;
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            Drawable drawable = null;
            Activity activity = (Activity)mActivityPtr.get();
            if(activity == null)
                return null;
            try{
                Action action = App.getActionManager().getAction(entry.getId());
                if(action == null)
                    return null;

                // -1 means no badge; if an action needs both root and the accessibility service,
                // the later accessibility check wins and only that icon shows.
                int resId = -1;
                if(action.requiresRoot())
                    resId = ThemeHelper.getResourceId(activity, R.attr.ic_root);

                if(action.requiresAccessibilityService())
                    resId = ThemeHelper.getResourceId(activity, R.attr.ic_accessibility);

                if(resId != -1)
                    return  activity.getResources().getDrawable(resId);
            } catch(Exception ex){
                LogHelper.logx(ex);
            }
            return null;
        }

        @Override
        public List buildEntries() {
            List<Entry> entryList = new ArrayList<>();
            try {
                List<ActionEntry> actionList = App.getActionManager().getIdTree();
                for (ActionEntry entry:actionList) {
                    Action action = App.getActionManager().getAction(entry.getId());
                    // Unsupported categories are skipped along with all their children; supported
                    // ones appear even if every child is filtered out.
                    if(action.isSupported()) {
                        Entry parentEntry = new Entry(action.getId(), action.getTitle());

                        for(ActionEntry rootEntry :(List<ActionEntry>) entry.getRootEntries()){
                            Action subAction = App.getActionManager().getAction(rootEntry.getId());
                            // A null from getAction here throws and is caught below, leaving
                            // entryList with only the categories added before it.
                            if(subAction.isSupported()){
                                Entry childEntry = new Entry(subAction.getId(),
                                        subAction.getTitle());
                                parentEntry.addEntry(childEntry);
                            }
                        }
                        entryList.add(parentEntry);
                    }
                }
            }catch(Exception ex){
                LogHelper.logx(ex);
            }
            return entryList;
        }
    }
}

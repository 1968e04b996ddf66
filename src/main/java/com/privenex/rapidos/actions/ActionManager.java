/*
 * Keeps one shared manager that lays out the app's action catalogue and builds action objects from
 * string ids. getIdTree lists six category entries, each holding the ids of its actions. getAction
 * turns any one of those ids into a live object: a plain titled Action for a category, or a
 * concrete action subclass for a leaf. The static instance is created lazily by getInstance,
 * swapped by reload and cleared by release, so these three share the sInstance field and its lock.
 */
package com.privenex.rapidos.actions;

import android.content.Context;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.ActionEntry;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.tafEventControl.actions.actions.apps.KillAppAction;
import com.privenex.tafEventControl.actions.actions.apps.LaunchAppAction;
import com.privenex.tafEventControl.actions.actions.apps.NextAppAction;
import com.privenex.tafEventControl.actions.actions.apps.PrevAppAction;
import com.privenex.tafEventControl.actions.actions.communication.ContactsAction;
import com.privenex.tafEventControl.actions.actions.communication.NewEmailAction;
import com.privenex.tafEventControl.actions.actions.communication.NewSmsAction;
import com.privenex.tafEventControl.actions.actions.communication.PhoneCallAction;
import com.privenex.tafEventControl.actions.actions.general.FullScreenAction;
import com.privenex.tafEventControl.actions.actions.general.OpenUrlAction;
import com.privenex.tafEventControl.actions.actions.general.ShortcutAction;
import com.privenex.tafEventControl.actions.actions.general.TorchAction;
import com.privenex.tafEventControl.actions.actions.general.VoiceSearchAction;
import com.privenex.tafEventControl.actions.actions.media.CameraAction;
import com.privenex.tafEventControl.actions.actions.media.GalleryAction;
import com.privenex.tafEventControl.actions.actions.media.MediaNextAction;
import com.privenex.tafEventControl.actions.actions.media.MediaPreviousAction;
import com.privenex.tafEventControl.actions.actions.media.MediaStopAction;
import com.privenex.tafEventControl.actions.actions.media.MediaTogglePlayAction;
import com.privenex.tafEventControl.actions.actions.media.SoundAction;
import com.privenex.tafEventControl.actions.actions.nav.BackAction;
import com.privenex.tafEventControl.actions.actions.nav.NavHomeAction;
import com.privenex.tafEventControl.actions.actions.nav.RecentAppsAction;
import com.privenex.tafEventControl.actions.actions.settings.BluetoothAction;
import com.privenex.tafEventControl.actions.actions.settings.NotificationPanelAction;
import com.privenex.tafEventControl.actions.actions.settings.PowerPanelAction;
import com.privenex.tafEventControl.actions.actions.settings.QuickSettingsAction;
import com.privenex.tafEventControl.actions.actions.settings.SettingsAction;
import com.privenex.tafEventControl.actions.actions.settings.WifiAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the concrete catalogue and id lookup to BaseActionManager, whose category id constants and
 * getContext are used throughout.
 */
public class ActionManager extends BaseActionManager {

    /**
     * Shared instance handed out by getInstance; it becomes null again whenever release runs on
     * any ActionManager, not only on this one.
     */
    private static ActionManager sInstance;


    /**
     * Creates the instance on first call and returns that same object afterwards; the context
     * argument is only read on that first call, so later callers get the manager bound to the
     * first caller's context.
     */
    public static synchronized ActionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActionManager(context);
        }
        return sInstance;
    }
    /**
     * Public, so callers may build extra managers outside the singleton; releasing one of those
     * still clears sInstance.
     */
    public ActionManager(Context context) {
        super(context);
    }

    /**
     * Swaps the shared instance for a fresh one on the same context, so a later getIdTree sees
     * current preferences such as the torch toggle; does nothing if no instance exists yet.
     */
    synchronized public static void reload(){
        if (sInstance != null) {
            // The context must be read before release, because release nulls sInstance and the old
            // object would then be unreachable here.
            Context context = sInstance.getContext();
            sInstance.release();
            sInstance = new ActionManager(context);
        }
    }

    /**
     * Runs the base cleanup first, then drops the static reference so the next getInstance builds
     * a new manager.
     */
    @Override
    public void release() {
        super.release();
        sInstance = null;
    }

    /**
     * Builds the list fresh on every call as category entries holding leaf entries, which the
     * selector dialog reads to fill its two-level list; entries carry ids only, and titles and
     * icons come later from getAction.
     */
    public List getIdTree(){
        List treeList = new ArrayList<>();

        ActionEntry itemGeneral = new ActionEntry(ID_CATEGORY_GENERAL);
        itemGeneral.addEntry(new ActionEntry(ShortcutAction.ID));
        itemGeneral.addEntry(new ActionEntry(OpenUrlAction.ID));
        itemGeneral.addEntry(new ActionEntry(VoiceSearchAction.ID));
        // The torch id joins the general group only while the preference is on, so turning it off
        // hides the action from the tree without removing its case in getAction.
        if(App.getPrefHelper().getEnableTorchAction())
            itemGeneral.addEntry(new ActionEntry(TorchAction.ID));
        itemGeneral.addEntry(new ActionEntry(FullScreenAction.ID));


        ActionEntry itemApps = new ActionEntry(ID_CATEGORY_APPS);
        itemApps.addEntry(new ActionEntry(LaunchAppAction.ID));
        itemApps.addEntry(new ActionEntry(PrevAppAction.ID));
        itemApps.addEntry(new ActionEntry(NextAppAction.ID));
        itemApps.addEntry(new ActionEntry(KillAppAction.ID));


        ActionEntry itemCommunication = new ActionEntry(ID_CATEGORY_COMMUNICATION);
        itemCommunication.addEntry(new ActionEntry(ContactsAction.ID));
        itemCommunication.addEntry(new ActionEntry(PhoneCallAction.ID));
        itemCommunication.addEntry(new ActionEntry(NewSmsAction.ID));
        itemCommunication.addEntry(new ActionEntry(NewEmailAction.ID));

        ActionEntry itemNav = new ActionEntry(ID_CATEGORY_NAV);
        itemNav.addEntry(new ActionEntry(NavHomeAction.ID));
        itemNav.addEntry(new ActionEntry(BackAction.ID));
        itemNav.addEntry(new ActionEntry(RecentAppsAction.ID));


        ActionEntry itemMedia = new ActionEntry(ID_CATEGORY_MEDIA);
        itemMedia.addEntry(new ActionEntry(SoundAction.ID));
        itemMedia.addEntry(new ActionEntry(MediaTogglePlayAction.ID));
        itemMedia.addEntry(new ActionEntry(MediaPreviousAction.ID));
        itemMedia.addEntry(new ActionEntry(MediaNextAction.ID));
        itemMedia.addEntry(new ActionEntry(MediaStopAction.ID));
        itemMedia.addEntry(new ActionEntry(CameraAction.ID));
        itemMedia.addEntry(new ActionEntry(GalleryAction.ID));

        ActionEntry itemSettings = new ActionEntry(ID_CATEGORY_SETTINGS);
        itemSettings.addEntry(new ActionEntry(SettingsAction.ID));
        itemSettings.addEntry(new ActionEntry(QuickSettingsAction.ID));
        itemSettings.addEntry(new ActionEntry(WifiAction.ID));
        itemSettings.addEntry(new ActionEntry(BluetoothAction.ID));
        itemSettings.addEntry(new ActionEntry(PowerPanelAction.ID));
        itemSettings.addEntry(new ActionEntry(NotificationPanelAction.ID));


        // Insertion order here is the order the categories appear in the dialog, starting with
        // general and ending with settings.
        treeList.add(itemGeneral);
        treeList.add(itemApps);
        treeList.add(itemCommunication);
        treeList.add(itemNav);
        treeList.add(itemMedia);
        treeList.add(itemSettings);

        return treeList;
    }

    /**
     * Maps an id to a new object on each call, so callers never share action state; category ids
     * yield a generic Action with a localized title and a theme attribute icon, leaf ids yield the
     * matching subclass, and anything else yields null. A null id throws at the first equals call.
     */
    public Action getAction(String id){

        // Category ids are checked before leaf ids, so a leaf whose ID matched a category constant
        // would never be reached.
        if(id.equals(ID_CATEGORY_APPS)){

            // The icon is a theme attribute, not a drawable id, so callers resolve it against the
            // current theme via the action's getIconResId.
            return new Action(this, ID_CATEGORY_APPS ,
                    getContext().getResources().getString(R.string.gaction_catTitle_apps),
                    R.attr.ic_gaction_cat_apps);
        }
        else if(id.equals(ID_CATEGORY_COMMUNICATION)){
            return new Action(this, ID_CATEGORY_COMMUNICATION,
                    getContext().getResources().getString(R.string.gaction_catTitle_communication),
                    R.attr.ic_gaction_cat_communication);
        }
        else if(id.equals(ID_CATEGORY_NAV)){
            return new Action(this, ID_CATEGORY_NAV,
                    getContext().getResources().getString(R.string.gaction_catTitle_nav),
                    R.attr.ic_gaction_cat_nav);
        }
        else if(id.equals(ID_CATEGORY_MEDIA)){
            return new Action(this, ID_CATEGORY_MEDIA,
                    getContext().getResources().getString(R.string.gaction_catTitle_media),
                    R.attr.ic_gaction_cat_media);
        }
        else if(id.equals(ID_CATEGORY_SETTINGS)){
            return new Action(this, ID_CATEGORY_SETTINGS,
                    getContext().getResources().getString(R.string.gaction_catTitle_settings),
                    R.attr.ic_gaction_cat_settings);
        }
        else if(id.equals(ID_CATEGORY_GENERAL)){
            return new Action(this, ID_CATEGORY_GENERAL,
                    getContext().getResources().getString(R.string.gaction_catTitle_general),
                    R.attr.ic_gaction_cat_general);
        }
        else if(id.equals(ID_CATEGORY_SYSTEM)){
            return new Action(this, ID_CATEGORY_SYSTEM,
                    getContext().getResources().getString(R.string.gaction_catTitle_system),
                    R.attr.ic_gaction_cat_system);
        }
        else if(id.equals(NavHomeAction.ID)){
            return new NavHomeAction(this);
        }
        else if(id.equals(TorchAction.ID)){
            return new TorchAction(this);
        }
        else if(id.equals(LaunchAppAction.ID)){
            return new LaunchAppAction(this);
        }
        else if(id.equals(OpenUrlAction.ID)){
            return new OpenUrlAction(this);
        }

        else if(id.equals(PhoneCallAction.ID)){
            return new PhoneCallAction(this);
        }
        else if(id.equals(NewSmsAction.ID)){
            return new NewSmsAction(this);
        }
        else if(id.equals(NewEmailAction.ID)){
            return new NewEmailAction(this);
        }
        else if(id.equals(BackAction.ID)){
            return new BackAction(this);
        }


        else if(id.equals(PowerPanelAction.ID)){
            return new PowerPanelAction(this);
        }
        else if(id.equals(NotificationPanelAction.ID)){
            return new NotificationPanelAction(this);
        }
        else if(id.equals(QuickSettingsAction.ID)){
            return new QuickSettingsAction(this);
        }

        else if(id.equals(VoiceSearchAction.ID)){
            return new VoiceSearchAction(this);
        }
        else if(id.equals(RecentAppsAction.ID)){
            return new RecentAppsAction(this);
        }
        else if(id.equals(SoundAction.ID)){
            return new SoundAction(this);
        }

        else if(id.equals(WifiAction.ID)){
            return new WifiAction(this);
        }
        else if(id.equals(BluetoothAction.ID)){
            return new BluetoothAction(this);
        }

        else if(id.equals(KillAppAction.ID)){
            return new KillAppAction(this);
        }
        else if(id.equals(PrevAppAction.ID)){
            return new PrevAppAction(this);
        }
        else if(id.equals(NextAppAction.ID)){
            return new NextAppAction(this);
        }
        else if(id.equals(MediaTogglePlayAction.ID)){
            return new MediaTogglePlayAction(this);
        }
        else if(id.equals(MediaNextAction.ID)){
            return new MediaNextAction(this);
        }
        else if(id.equals(MediaPreviousAction.ID)){
            return new MediaPreviousAction(this);
        }
        else if(id.equals(MediaStopAction.ID)){
            return new MediaStopAction(this);
        }
        else if(id.equals(ShortcutAction.ID)){
            return new ShortcutAction(this);
        }
        else if(id.equals(ContactsAction.ID)){
            return new ContactsAction(this);
        }
        else if(id.equals(CameraAction.ID)){
            return new CameraAction(this);
        }
        else if(id.equals(GalleryAction.ID)){
            return new GalleryAction(this);
        }
        else if(id.equals(SettingsAction.ID)){
            return new SettingsAction(this);
        }
        else if(id.equals(FullScreenAction.ID)){
            return new FullScreenAction(this);
        }
        else{
            // Unknown ids land here, and callers such as the dialog must test for null before
            // using the result.
            return  null;
        }
    }

}

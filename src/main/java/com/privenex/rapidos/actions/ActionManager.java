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
 * Resolves action ids to Action objects and lists the ids the selector offers, grouped by
 * category. One shared instance is kept in sInstance, and reload and release replace or clear it.
 */
public class ActionManager extends BaseActionManager {

    private static ActionManager sInstance;


    /**
     * Builds the shared instance on the first call. Later calls return that instance and ignore
     * the context they pass. Synchronized so two threads cannot each create one.
     */
    public static synchronized ActionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActionManager(context);
        }
        return sInstance;
    }
    /**
     * The constructor is public, so extra instances can exist. Calling release on any of them
     * still clears the shared one.
     */
    public ActionManager(Context context) {
        super(context);
    }

    /**
     * Keeps the current instance's context, releases the instance and builds a fresh one from the
     * same context. Does nothing when no instance exists, so the next getInstance creates it
     * instead.
     */
    synchronized public static void reload(){
        if (sInstance != null) {
            Context context = sInstance.getContext();
            // release sets sInstance to null, so the new instance must be assigned after this
            // call.
            sInstance.release();
            sInstance = new ActionManager(context);
        }
    }

    @Override
    public void release() {
        super.release();
        // Clears the shared reference so the next getInstance builds a new manager instead of
        // returning a released one.
        sInstance = null;
    }

    /**
     * Builds a new two-level list on every call: six category entries, each holding the ids of its
     * actions. The category order set below is the order the selector shows.
     */
    public List getIdTree(){
        List treeList = new ArrayList<>();

        ActionEntry itemGeneral = new ActionEntry(ID_CATEGORY_GENERAL);
        itemGeneral.addEntry(new ActionEntry(ShortcutAction.ID));
        itemGeneral.addEntry(new ActionEntry(OpenUrlAction.ID));
        itemGeneral.addEntry(new ActionEntry(VoiceSearchAction.ID));
        // The preference is read on each call, so changing it affects the next tree built, with no
        // reload needed.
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


        // The order of these adds is the order of the categories in the dialog.
        treeList.add(itemGeneral);
        treeList.add(itemApps);
        treeList.add(itemCommunication);
        treeList.add(itemNav);
        treeList.add(itemMedia);
        treeList.add(itemSettings);

        return treeList;
    }

    /**
     * Returns a new object on every call, with nothing cached. A category id gives a plain Action
     * with a title string and an icon. An action id gives the matching subclass bound to this
     * manager. An unknown id returns null, and a null id throws NullPointerException from equals.
     */
    public Action getAction(String id){

        if(id.equals(ID_CATEGORY_APPS)){

            // The icon is passed as an R.attr theme attribute, so which image it names depends on
            // the active theme.
            Action category = new Action(this, ID_CATEGORY_APPS ,
                    getContext().getResources().getString(R.string.gaction_catTitle_apps),
                    R.attr.ic_gaction_cat_apps);

            return category;
        }
        else if(id.equals(ID_CATEGORY_COMMUNICATION)){
            Action category = new Action(this, ID_CATEGORY_COMMUNICATION,
                    getContext().getResources().getString(R.string.gaction_catTitle_communication),
                    R.attr.ic_gaction_cat_communication);

            return category;
        }
        else if(id.equals(ID_CATEGORY_NAV)){
            Action category = new Action(this, ID_CATEGORY_NAV,
                    getContext().getResources().getString(R.string.gaction_catTitle_nav),
                    R.attr.ic_gaction_cat_nav);

            return category;
        }
        else if(id.equals(ID_CATEGORY_MEDIA)){
            Action category = new Action(this, ID_CATEGORY_MEDIA,
                    getContext().getResources().getString(R.string.gaction_catTitle_media),
                    R.attr.ic_gaction_cat_media);

            return category;
        }
        else if(id.equals(ID_CATEGORY_SETTINGS)){
            Action category = new Action(this, ID_CATEGORY_SETTINGS,
                    getContext().getResources().getString(R.string.gaction_catTitle_settings),
                    R.attr.ic_gaction_cat_settings);

            return category;
        }
        else if(id.equals(ID_CATEGORY_GENERAL)){
            Action category = new Action(this, ID_CATEGORY_GENERAL,
                    getContext().getResources().getString(R.string.gaction_catTitle_general),
                    R.attr.ic_gaction_cat_general);

            return category;
        }
        else if(id.equals(ID_CATEGORY_SYSTEM)){
            Action category = new Action(this, ID_CATEGORY_SYSTEM,
                    getContext().getResources().getString(R.string.gaction_catTitle_system),
                    R.attr.ic_gaction_cat_system);

            return category;
        }
        else if(id.equals(NavHomeAction.ID)){
            Action action = new NavHomeAction(this);
            return action;
        }
        else if(id.equals(TorchAction.ID)){
            Action action = new TorchAction(this);
            return action;
        }
        else if(id.equals(LaunchAppAction.ID)){
            Action action = new LaunchAppAction(this);
            return action;
        }
        else if(id.equals(OpenUrlAction.ID)){
            Action action = new OpenUrlAction(this);
            return action;
        }

        else if(id.equals(PhoneCallAction.ID)){
            Action action = new PhoneCallAction(this);
            return action;
        }
        else if(id.equals(NewSmsAction.ID)){
            Action action = new NewSmsAction(this);
            return action;
        }
        else if(id.equals(NewEmailAction.ID)){
            Action action = new NewEmailAction(this);
            return action;
        }
        else if(id.equals(BackAction.ID)){
            Action action = new BackAction(this);
            return action;
        }


        else if(id.equals(PowerPanelAction.ID)){
            Action action = new PowerPanelAction(this);
            return action;
        }
        else if(id.equals(NotificationPanelAction.ID)){
            Action action = new NotificationPanelAction(this);
            return action;
        }
        else if(id.equals(QuickSettingsAction.ID)){
            Action action = new QuickSettingsAction(this);
            return action;
        }

        else if(id.equals(VoiceSearchAction.ID)){
            Action action = new VoiceSearchAction(this);
            return action;
        }
        else if(id.equals(RecentAppsAction.ID)){
            Action action = new RecentAppsAction(this);
            return action;
        }
        else if(id.equals(SoundAction.ID)){
            Action action = new SoundAction(this);
            return action;
        }

        else if(id.equals(WifiAction.ID)){
            Action action = new WifiAction(this);
            return action;
        }
        else if(id.equals(BluetoothAction.ID)){
            Action action = new BluetoothAction(this);
            return action;
        }

        else if(id.equals(KillAppAction.ID)){
            Action action = new KillAppAction(this);
            return action;
        }
        else if(id.equals(PrevAppAction.ID)){
            Action action = new PrevAppAction(this);
            return action;
        }
        else if(id.equals(NextAppAction.ID)){
            Action action = new NextAppAction(this);
            return action;
        }
        else if(id.equals(MediaTogglePlayAction.ID)){
            Action action = new MediaTogglePlayAction(this);
            return action;
        }
        else if(id.equals(MediaNextAction.ID)){
            Action action = new MediaNextAction(this);
            return action;
        }
        else if(id.equals(MediaPreviousAction.ID)){
            Action action = new MediaPreviousAction(this);
            return action;
        }
        else if(id.equals(MediaStopAction.ID)){
            Action action = new MediaStopAction(this);
            return action;
        }
        else if(id.equals(ShortcutAction.ID)){
            Action action = new ShortcutAction(this);
            return action;
        }
        else if(id.equals(ContactsAction.ID)){
            Action action = new ContactsAction(this);
            return action;
        }
        else if(id.equals(CameraAction.ID)){
            Action action = new CameraAction(this);
            return action;
        }
        else if(id.equals(GalleryAction.ID)){
            Action action = new GalleryAction(this);
            return action;
        }
        else if(id.equals(SettingsAction.ID)){
            Action action = new SettingsAction(this);
            return action;
        }
        else if(id.equals(FullScreenAction.ID)){
            Action action = new FullScreenAction(this);
            return action;
        }
        else{
            // Unknown ids end here. buildIcon and buildEndIcon treat null as "no icon", but
            // buildEntries does not check for it.
            return  null;
        }
    }

}

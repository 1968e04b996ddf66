/*
 * Edits one stroke gesture and the action it triggers, shown as a preference screen stored in its
 * own shared-preferences file. With no gesture id in the arguments it starts a blank gesture. With
 * an id it loads that database entity, keeps a clone for cancel and rebuilds the stored action.
 * Drawing happens on another screen: clicking the create item posts a sticky CreateGestureEvent,
 * and onSaveInstanceState parks the editing state in a sticky EditGestureSavedStateEvent. onResume
 * picks up that state and any sticky GestureCreatedEvent before refreshing the views. Accept
 * checks the pro limit and enable requirements, writes the entity to the gesture database and
 * gesture library, then goes back.
 */
package com.privenex.rapidos.edit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jenzz.materialpreference.PreferenceCategory;
import com.jenzz.materialpreference.SwitchPreference;
import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.actions.ActionSelectorDialog;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.events.CreateGestureEvent;
import com.privenex.rapidos.events.EditGestureSavedStateEvent;
import com.privenex.rapidos.events.GestureCreatedEvent;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.GestureParser;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.managedGestures.GestureEntry;
import com.privenex.rapidos.pro.ProConfig;
import com.privenex.rapidos.pro.ProHelper;
import com.privenex.rapidos.pro.Upgrader;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.ruic.listDialog.DefaultListDialog;
import com.privenex.tafEventControl.ruic.listDialog.Entry;
import com.privenex.tafEventControl.services.MainAccessibilityService;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ruic.pref.IconPreference;
import com.privenex.tafshell.helpers.RootHelper;

import de.greenrobot.event.EventBus;

public class EditGestureFragment extends PreferenceFragment
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        Action.ParamsListener,
        DefaultListDialog.ItemSelectionListener  {
    public static String TAG = EditGestureFragment.class.getSimpleName();

    /**
     * Argument key; when present, init reads its int value as the gesture id and switches to edit
     * mode.
     */
    public static String ARG_GESTURE_ID ="argGestureId";

    /**
     * Compared by value against mMode; loadDefaults sets MODE_NEW, and only init's argument check
     * sets MODE_EDIT.
     */
    private static int MODE_NEW = 0;
    private static int MODE_EDIT = 1;

    Context mContext;
    StrokeGesture mGesture;
    /**
     * Clone of the stored entity taken in loadGesture; it stays null in new mode, and onCancel
     * rolls back only when it is set.
     */
    private GestureEntity mOriginalEntity;
    GestureEntity mEntity;
    private int mMode;
    private int mGestureId;
    /**
     * The chosen action, or null until one is selected; onActivityResult and the params listener
     * both work through it.
     */
    Action mAction;
    ActionSelectorDialog mActionSelector;


    private EventBus mEventBus;


    // views
    private SwitchPreference mEnableGestureView;
    private IconPreference mCreateGestureView;
    private IconPreference mSelectActionView;
    private IconPreference mEnableAccessibilityView;
    private PreferenceCategory mActionCategoryView;
    private PreferenceCategory mGestureCategoryView;
    private IconPreference mIsRootedView;


    /**
     * Reads the same preferences file this screen persists into; onAccept takes the enable flag
     * from it.
     */
    EditGestureHelper mEditGestureHelper;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // With the instance retained, onCreate and init run once per fragment rather than again
        // after each configuration change.
        setRetainInstance(true);

        // The application context outlives the activity, so it is the one kept for helpers, toasts
        // and settings intents.
        mContext = getActivity().getApplicationContext();
        mEditGestureHelper = new EditGestureHelper(mContext);


        AppHelper.setLocale(mContext, App.getGeneralPrefHelper().getLanguage());

        // This must come before addPreferencesFromResource, so the XML items persist into the file
        // EditGestureHelper.getEnableGesture reads.
        getPreferenceManager().setSharedPreferencesName(EditGestureHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.frag_edit_gesture);

        // init needs the inflated preferences, because initViews finds them by key.
        init();
    }

    @Override
    public void onDestroy(){
        super.onDestroy(  );
        LogHelper.log(TAG, "onCreate");

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView(  );
        LogHelper.log(TAG, "onDestroyView");
    }

    /**
     * Order matters: loadDefaults resets to new mode, the arguments may switch to edit mode, and
     * views are found before listeners are attached and before the default or loaded gesture is
     * written into them.
     */
    void init(){
        loadDefaults();

        Bundle args = getArguments();
        if (args != null ){
            if (args.containsKey(ARG_GESTURE_ID)){
                mGestureId = args.getInt(ARG_GESTURE_ID);
                LogHelper.log("ARG_GESTURE_ID: "  + mGestureId);
                mMode = MODE_EDIT;
            }
        }

        setHasOptionsMenu(true);

        initViews();

        setupListeners();

        if ( mMode == MODE_NEW){
            initDefaultGesture();
        }else{
            loadGesture();
        }


    }


    /**
     * Resets all editing state to a blank gesture with no action; mEventBus is assigned only here,
     * so this must run before any event handling.
     */
    void loadDefaults(){
        mEventBus = EventBus.getDefault();
        mEntity = new GestureEntity();
        mMode = MODE_NEW;
        // a new empty gesture
        mGesture = new StrokeGesture();
        mAction = null;
        mOriginalEntity = null;
        mActionSelector = new ActionSelectorDialog();
    }


    /**
     * The casts assume the XML declares each key with the matching preference type.
     */
    void initViews(){
        mEnableGestureView = (SwitchPreference) findPreference(EditGestureHelper.KEY_ENABLE_GESTURE);

        mCreateGestureView = (IconPreference) findPreference(EditGestureHelper.KEY_CREATE_GESTURE);

        mSelectActionView = (IconPreference) findPreference(EditGestureHelper.KEY_SELECT_ACTION);
        
        mEnableAccessibilityView = (IconPreference) findPreference(EditGestureHelper.KEY_ENABLE_ACCESSIBILITY);

        mActionCategoryView = (PreferenceCategory) findPreference(EditGestureHelper.KEY_CAT_ACTION);
        mGestureCategoryView = (PreferenceCategory) findPreference(EditGestureHelper.KEY_CAT_GESTURE);
        mIsRootedView = (IconPreference) findPreference(EditGestureHelper.KEY_ROOT);

        // initially hidden
        mActionCategoryView.removePreference(mEnableAccessibilityView);
        mActionCategoryView.removePreference(mIsRootedView);

        // Both start icons use the start size, and only the action item's end icon uses the end
        // size.
        int iconWidth = (int) getResources().getDimension(R.dimen.pref_startIconSize);
        int iconHeight = (int) getResources().getDimension(R.dimen.pref_startIconSize);
        mCreateGestureView.resizeIconView(iconWidth, iconHeight);


        iconWidth = (int) getResources().getDimension(R.dimen.pref_startIconSize);
        iconHeight = (int) getResources().getDimension(R.dimen.pref_startIconSize);
        mSelectActionView.resizeIconView(iconWidth, iconHeight);

        iconWidth = (int) getResources().getDimension(R.dimen.pref_endIconSize);
        iconHeight = (int) getResources().getDimension(R.dimen.pref_endIconSize);
        mSelectActionView.resizeEndIconView(iconWidth, iconHeight);

        // create gesture
        Drawable bgDraw = ThemeHelper.getDrawable(getActivity(), R.attr.plotThumbnailBackground);
        mCreateGestureView.setStartIconBackground(bgDraw);

        // enable accessibility
        Drawable fgDraw = ThemeHelper.getDrawable(getActivity(), R.attr.heighlightBackground);
        mEnableAccessibilityView.setEndIconBackground(fgDraw);
        mEnableAccessibilityView.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onAccessibilityViewClicked();
            }
        });

        // set root button
        if ( !RootHelper.isRooted() ) {
            fgDraw = ThemeHelper.getDrawable(getActivity(), R.attr.heighlightBackground);
            mIsRootedView.setEndIconBackground(fgDraw);
            mIsRootedView.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    onRootViewClicked();
                }
            });
        }
        
        // onPreferenceClick matches no branch for this key, so for the switch it only returns
        // true.
        mEnableGestureView.setOnPreferenceClickListener( this );
    }

    /**
     * Checks requirements in a fixed order and stops at the first failure, toasting that failure's
     * message when showMsg is true. It returns true only when all five checks pass. For example, a
     * valid gesture with a root-requiring action on an unrooted device fails with the root
     * warning, and its parameters are never checked. The null test on action comes before every
     * call on it.
     */
    public static boolean checkForEnable(Context context, StrokeGesture gesture, Action action, boolean showMsg){
        boolean allOK = false;

        // check gesture
        if ( !GestureLibrary.i().checkGesture(gesture) ){
            if ( showMsg ) MsgHelper.toast(context, R.string.msg_warning_gestureNotCreated);
        }
        // check action selection
        else if ( action == null ){
            if ( showMsg ) MsgHelper.toast(context, R.string.msg_warning_actionNotSelected);
        }
        // check accessibility service
        else if ( action.requiresAccessibilityService() && !MainAccessibilityService.isEnabled() ){
            if ( showMsg ) MsgHelper.toast(context,R.string.msg_warning_accessibilityNotEnabled);
        }
        // check root
        else if ( action.requiresRoot() && !RootHelper.isRooted() ){
            if ( showMsg ) MsgHelper.toast(context, R.string.msg_warning_rootNotAvailable);
        }
        // check parameters if available
        else if ( action.hasParams() && !action.areParamsSet() ){
            if ( showMsg ) MsgHelper.toast(context, R.string.msg_warning_actionParamsNotSet);
        }else{
            allOK = true;
        }

        return allOK;
    }

    /**
     * Non-pro users are capped at ProConfig.RESTRICTION_MAX_GESTURES stored gestures; at or above
     * the cap the pro dialog is shown with the callback, and false is returned. If the cap were 5
     * and 5 gestures were stored, 5 >= 5 blocks saving.
     */
    public static boolean checkProRestriction(Activity activity, Runnable callback){
        boolean allOK = false;

        if ( !App.isPro() && App.getGestureDB().getAll().size() >= ProConfig.RESTRICTION_MAX_GESTURES ) {
            ProHelper.getProFeatureMsgDialog(activity,
                    activity.getResources().getString( R.string.pro_proFeatureDialog_maxGesturesRestrictionMsg, ProConfig.RESTRICTION_MAX_GESTURES),
                    callback
            ).show();

        } else {
            allOK = true;
        }

        return allOK;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.log(TAG, "onSaveInstanceState");
        saveState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( mAction != null){
            mAction.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the drawn gesture as mGesture, even when it is null or empty. Only in edit mode with
     * at least one stroke is it written straight to the database; a new gesture is stored only on
     * accept. Dropping any saved-state event keeps a later restore from putting the older gesture
     * back over this one.
     */
    public void onEvent(GestureCreatedEvent event) {
        // remove sticky event
        mEventBus.removeStickyEvent(EditGestureSavedStateEvent.class);

        mGesture = event.getStrokeGesture();

        if ( mGesture != null && mGesture.getStrokeCount() > 0 ){

            if ( mMode == MODE_EDIT  ){
                updateGesture();
            }
        }

        // Removing the event makes sure the same drawing is applied once.
        mEventBus.removeStickyEvent(event);
    }

    public void onEvent(EditGestureSavedStateEvent event) {
        LogHelper.log("onEvent GestureSavedStateEvent : " );
        restoreState(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.log(TAG, "onResume");

        // Paired with the unregister in onPause, so preference changes are heard only while the
        // screen is resumed.
        mEditGestureHelper.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Events are applied before updateView, so the views show the restored state and any new
        // drawing.
        checkForEvents();

        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogHelper.log(TAG, "onPause");

        mEditGestureHelper.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        LogHelper.log(TAG, "tiltseq : " + mGesture.toString());
        LogHelper.log("mAction " + mAction);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onActivityCreated");


        super.onActivityCreated(savedInstanceState);
        
        ViewHelper.fixViewGroupRtl(mContext, getView());

        getActivity().setTitle(R.string.uiEditGesture_windowTitle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    public void onPrefChanged(String key){

    }


    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu( menu, inflater);

        // Hides the main menu group and adds the accept and cancel items.
        menu.setGroupVisible(R.id.main_menu_group, false);
        inflater.inflate( R.menu.menu_edit, menu );

    }


    /**
     * Returns true for accept and cancel; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        boolean ret = true;
        // Handle presses on the action bar items
        int id = item.getItemId();
        if ( id == R.id.action_accept){
            onAccept();
        } else if ( id == R.id.action_cancel){
            onCancel();
        } else {
            ret = super.onOptionsItemSelected( item );
        }
        return ret;
    }


    /**
     * Serialises mGesture into the entity and updates the database at once, outside onAccept; used
     * for edit-mode drawings and for the cancel rollback.
     */
    private void updateGesture(){
        mEntity.setStrokeGesture(GestureParser.unparseGesture(mGesture));
        App.getGestureDB().update(mEntity);
    }


    // restores a saved state and picks up a gesture drawn in the meantime
    private void checkForEvents(){

        // The saved state is applied first and the new drawing second, so the drawing replaces the
        // restored gesture instead of being overwritten by it.
        EditGestureSavedStateEvent editGestureSavedStateEvent = mEventBus.getStickyEvent(EditGestureSavedStateEvent.class);
        if (editGestureSavedStateEvent != null) {
            onEvent(editGestureSavedStateEvent);
        }

        GestureCreatedEvent creationStatusEvent = mEventBus.getStickyEvent(GestureCreatedEvent.class);
        if (creationStatusEvent != null) {
            onEvent(creationStatusEvent);
        }

    }


    /**
     * Runs only when GestureLibrary accepts mGesture for the operation. The library key is the
     * entity id as a decimal string, so id 7 becomes "7". Mode decides between add and update.
     */
    private void updateGestureLibrary(){
        if ( GestureLibrary.i().checkForOperation( mGesture ) ) {

            if (mMode == MODE_NEW) {
                GestureLibrary.i().addGesture( "" + mEntity.getId(), mGesture );

            } else {
                GestureLibrary.i().updateGesture( "" + mEntity.getId(), mGesture );
            }
        }
    }


    /**
     * Unregisters from the bus, then posts the full editing state, including the switch value, as
     * one sticky event that waits for checkForEvents.
     */
    private void saveState(){
        mEventBus.unregister(this);
        boolean enabled = mEnableGestureView.isChecked();
        EditGestureSavedStateEvent event = new EditGestureSavedStateEvent(mMode, enabled, mEntity, mGesture, mAction, mOriginalEntity);
        mEventBus.postSticky(event);
    }

    /**
     * Inverse of saveState; removing the sticky event means the state is applied once.
     */
    private void restoreState(EditGestureSavedStateEvent event){

        mMode = event.mode;

        mEnableGestureView.setChecked(event.enabled);

        mEntity = event.entity;
        mGesture = event.gesture;
        mAction = event.action;
        mOriginalEntity = event.originalEntity;

        mEventBus.removeStickyEvent(event);
    }



    /**
     * Guards callbacks that can arrive after the fragment is detached, when getActivity returns
     * null, or while the activity is finishing.
     */
    private boolean isActivityAvailable(){
        Activity ac = getActivity();
        return ( ac != null && !ac.isFinishing() );
    }
    /**
     * A null id clears the action. Otherwise the action is looked up by id and its parameters are
     * loaded from the string. It registers as a params listener only when the action has
     * parameters, so onParamsChanged refreshes the view. It always ends by redrawing the action
     * item.
     */
    private void setupAction(String id, String params){
        if ( id != null ){
            mAction = App.getActionManager().getAction(id);
            mAction.paramsFromString(params);
            
            if ( mAction.hasParams() ){
                mAction.addParamsListener( this );
            }
        }
        else{
            mAction = null;
        }

        updateActionView();
    }

    /**
     * An empty gesture is put in place of null so updateGestureView can call isEmpty.
     */
    private void updateView(){
        if ( mGesture == null )
            mGesture = new StrokeGesture();

        updateGestureView();
        updateActionView();
        updateAccessibilityView();
    }


    /**
     * The start icon is the parameter icon when the action has parameters and supplies one;
     * otherwise it is the action's own tinted icon, and with no action it is the tinted default.
     * The title is the parameter title when it is non-empty, else the action title. The
     * accessibility and root items are added only when required; otherwise they are removed, but
     * only if findPreference shows them attached.
     */
    private void updateActionView(){
        LogHelper.log("mAction " + mAction);

        Drawable actionIcon;

        if ( mAction != null ) {
            mSelectActionView.setTitle(mAction.getTitle());


            if ( mAction.hasParams() ) {
                Drawable endIcon = ThemeHelper.getDrawable(getActivity(), R.attr.ic_gaction_params);
                endIcon = AppUtil.tintActionIcon(getActivity(), endIcon);
                mSelectActionView.setEndIcon(endIcon);

                Drawable bgDraw = ThemeHelper.getDrawable(getActivity(), R.attr.heighlightBackground);
                mSelectActionView.setEndIconBackground(bgDraw);

                mSelectActionView.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Reads mAction at click time, so the click opens the settings of
                        // whichever action is current.
                        mAction.showSettingsUi(EditGestureFragment.this);
                    }
                });


                actionIcon = mAction.hasParamIcon() ? mAction.getParamIcon() : null;
                if ( mAction.hasParamTitle() ){
                    String title = mAction.getParamTitle();
                    if (title ==null || title.isEmpty() ) title = mAction.getTitle();
                    mSelectActionView.setTitle( title );
                }
            }
            // no options
            else {
                mSelectActionView.releaseEndIcon();

                actionIcon = null;
            }
            if ( actionIcon == null ) {
                actionIcon = mAction.getIcon( getActivity());
                actionIcon = AppUtil.tintActionIcon(getActivity(), actionIcon);
            }


            if (mAction.requiresAccessibilityService()) {
                mActionCategoryView.addPreference(mEnableAccessibilityView);
                updateAccessibilityView();
            }else{
                boolean isAdded = mActionCategoryView.findPreference(EditGestureHelper.KEY_ENABLE_ACCESSIBILITY) != null;
                if ( isAdded )
                    mActionCategoryView.removePreference(mEnableAccessibilityView);
            }

            if (mAction.requiresRoot()) {
                mActionCategoryView.addPreference(mIsRootedView);
                if (RootHelper.isRooted()) {
                    mIsRootedView.setTitle(R.string.uiEditGesture_rooted_title);
                } else {
                    mIsRootedView.setTitle(R.string.uiEditGesture_notRooted_title);
                }
                updateRootView();
            }else{
                boolean isAdded = mActionCategoryView.findPreference(EditGestureHelper.KEY_ROOT) != null;
                if ( isAdded )
                    mActionCategoryView.removePreference(mIsRootedView);
            }

        }
        // no action
        else{
            actionIcon = ThemeHelper.getDrawable(getActivity(), R.attr.ic_gaction);
            actionIcon = AppUtil.tintActionIcon(getActivity(), actionIcon);
        }



        mSelectActionView.setStartIcon(actionIcon);

    }

    /**
     * The icon is cleared first, so an empty gesture shows no stale thumbnail; otherwise the
     * gesture is rendered at the thumbnail dimensions.
     */
    private void updateGestureView(){
        mCreateGestureView.setStartIcon((Drawable) null);

        // we have a gesture
        if (!mGesture.isEmpty()){
            Bitmap bitmap = mGesture.exportToBitmap(
                    getActivity()
                    ,(int)getResources().getDimension(R.dimen.plotThumbnail_width)
                    ,(int)getResources().getDimension(R.dimen.plotThumbnail_height));
            mCreateGestureView.setStartIcon(bitmap);
        }
    }

    private void updateAccessibilityView(){
        if ( MainAccessibilityService.isEnabled() ){
            mEnableAccessibilityView.setEndIcon(R.drawable.ic_accessibility_state_on);
        }else{
            mEnableAccessibilityView.setEndIcon(R.drawable.ic_accessibility_state_off);
        }

    }

    /**
     * Opens the system accessibility settings for enabling or for disabling, depending on the
     * service's current state.
     */
    private void onAccessibilityViewClicked(){
        if (!MainAccessibilityService.isEnabled()) {
            AccessibilityHelper.openAccessibilitySettingsForEnable( mContext);
        }
        else{
            AccessibilityHelper.openAccessibilitySettingsForDisable( mContext);
        }
    }

    private void updateRootView(){

        if ( RootHelper.isRooted() ){
            mIsRootedView.setEndIcon(R.drawable.ic_root_state_on);
        }else{
            mIsRootedView.setEndIcon(R.drawable.ic_root_state_off);
        }

    }


    /**
     * On a rooted device this does nothing; otherwise it opens the store page of a fixed package
     * id.
     */
    private void onRootViewClicked(){
        if (!RootHelper.isRooted() ){
            MarketHelper.showProductPage(mContext, "eu.chainfire.supersu");
        }
    }


    /**
     * New-mode setup: the default tinted action icon, with the enable switch turned on.
     */
    private void initDefaultGesture(){
        getResources();
        getResources();
        // default action icon, tinted
        Drawable actionIcon = ThemeHelper.getDrawable(getActivity(), R.attr.ic_gaction);
        actionIcon = AppUtil.tintActionIcon(getActivity(), actionIcon);
        mSelectActionView.setStartIcon(actionIcon);


        mEnableGestureView.setChecked(true);
    }


    /**
     * Throws when the id is not in the database, which aborts onCreate. The clone is taken before
     * any edit, so cancel can restore it. GestureEntry turns the stored stroke data into a
     * StrokeGesture, and the action is rebuilt from the stored id and parameters.
     */
    private void loadGesture(){
        GestureEntity entity = App.getGestureDB().getOne(mGestureId);

        if ( entity == null )
            throw new RuntimeException("Gesture id not found");

        LogHelper.log("loadGesture", "mGestureId: " + mGestureId);

        mEntity = entity;
        // save a copy of the original
        mOriginalEntity = entity.clone();


        GestureEntry entry = new GestureEntry(entity);

        mEnableGestureView.setChecked(entity.getEnabled());
        mGesture = entry.getStrokeGesture();

        setupAction(entity.getActionId(), entity.getActionParams());
    }

    private void setupListeners(){
        mCreateGestureView.setOnPreferenceClickListener(this);
        mSelectActionView.setOnPreferenceClickListener(this);
        mEnableAccessibilityView.setOnPreferenceClickListener(this);
        mIsRootedView.setOnPreferenceClickListener(this);
    }


    /**
     * In edit mode this re-parses the original stroke data into mGesture and writes the original
     * entity back, undoing database writes made by edit-mode drawings. In new mode this fragment
     * has stored nothing yet, so it only leaves.
     */
    private void onCancel(){
        LogHelper.log("onCancel mOriginalEntity " + mOriginalEntity);

        if ( mOriginalEntity != null ){
            mEntity = mOriginalEntity;
            mGesture.parse(mOriginalEntity.getStrokeGesture());
            updateGesture();
        }


        quit();
    }

    /**
     * The enable flag comes from the preferences file the switch persists into. The pro check runs
     * only for new gestures, and the enable checks only when enabling, so a disabled gesture with
     * no action can still be saved. The action id and parameters are written only when an action
     * is chosen. If either check fails, the screen stays open.
     */
    private void onAccept(){
        boolean enableGesture = mEditGestureHelper.getEnableGesture();

        // The cast assumes the host activity is MainActivity.
        Upgrader.UpgradeCallback proPopupCallback = ((MainActivity) getActivity()).getUpgrader().getUpgradeCallback();

        if ( mMode != MODE_NEW || checkProRestriction(getActivity(), proPopupCallback)) {
            if ( !enableGesture || checkForEnable(mContext, mGesture, mAction, true) ){
                mEntity.setStrokeGesture(mGesture.unparse());

                mEntity.setEnabled(enableGesture);

                if (mAction != null) {
                    mEntity.setActionId( mAction.getId());
                    mEntity.setActionParams(mAction.paramsToString());
                }

                if (mMode == MODE_NEW) {
                    // save
                    App.getGestureDB().add( mEntity);

                } else if (mMode == MODE_EDIT) {
                    // update
                    App.getGestureDB().update( mEntity);
                }

                updateGestureLibrary();

                quit();
            }
        }
    }


    /**
     * Leaves through the activity's back handling, returning from this screen.
     */
    private void quit(){
        getActivity().onBackPressed();
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        return false;
    }

    /**
     * The create item posts a sticky CreateGestureEvent with the entity id and current gesture,
     * then loads the create-gesture fragment. The drawing comes back later as a sticky
     * GestureCreatedEvent. Every key, matched or not, returns true.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ( key.equals(EditGestureHelper.KEY_CREATE_GESTURE)){

            mEventBus.postSticky(new CreateGestureEvent( DrawGestureFragment.MODE_EDIT, mEntity.getId(), mGesture));
            ((MainActivity)getActivity()).loadFragment(  MainActivity.FRAGMENT_CREATE_GESTURE, null, true);
        }
        else if ( key.equals(EditGestureHelper.KEY_SELECT_ACTION)){
            mActionSelector.show(getActivity(), this);
        }
        else if ( key.equals(EditGestureHelper.KEY_ENABLE_ACCESSIBILITY)){
            onAccessibilityViewClicked();
        }
        else if ( key.equals(EditGestureHelper.KEY_ROOT)){
            onRootViewClicked();
        }

        return true;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log(TAG, "onSharedPreferenceChanged : " + key);
        onPrefChanged(key);

    }

    /**
     * Parameters can change after the screen is left, so the view is redrawn only while an
     * activity is available.
     */
    @Override
    public void onParamsChanged() {
        LogHelper.log("onParamsChanged");

        if ( isActivityAvailable())
            updateActionView();
    }

    /**
     * A pick from the dialog rebuilds the action with an empty parameter string.
     */
    @Override
    public void onItemSelected( Entry entry) {
        if ( isActivityAvailable()){
            setupAction(entry.getId(), "");
            // if it has params, show ui immediately
            if ( mAction.hasParams() ){
                mAction.showSettingsUi(this);
            }
        }

    }
    

}

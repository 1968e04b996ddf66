/*
 * Runs the gesture-shortcut service, whose lifecycle goes load, start, activate, deactivate and
 * stop, each step reported through ResultReceivers and broadcast to state listeners by
 * updateState. Starting reads preferences to set up the themes, the proximity detector, the
 * gesture library, the foreground notification, the hotspot and the widget. Activating shows the
 * gesture pad. processGesture turns the drawn gesture into a StrokeGesture, runs the best
 * recognized action on its own thread, and then either clears the pad or deactivates. Covering the
 * proximity sensor toggles activation, and a hotspot click activates through a background task.
 * The lifecycle methods are synchronized on the server, and preference changes are applied only
 * while it is started.
 */
package com.privenex.rapidos.server;

import android.app.Notification;
import android.content.Intent;
import android.gesture.Gesture;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v7.view.ContextThemeWrapper;

import com.privenex.rapidos.App;
import com.privenex.rapidos.MainActivity;
import com.privenex.rapidos.R;
import com.privenex.rapidos.gesture.GestureLibrary;
import com.privenex.rapidos.gesture.GesturePadOverlay;
import com.privenex.rapidos.gesture.GestureRecognizer;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.prefs.ActionsPrefHelper;
import com.privenex.rapidos.prefs.ActivationPrefHelper;
import com.privenex.rapidos.prefs.SettingsActivity;
import com.privenex.rapidos.pro.ProHelper;
import com.privenex.rapidos.ui.widget.WidgetOverlay;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.server.BaseServer;
import com.privenex.tafEventControl.ui.Feedback.ActionFeedbackOverlay;
import com.privenex.tafEventControl.utils.NotifyUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.Size;
import com.privenex.tafshell.helpers.ShellManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainServer extends BaseServer {
    public static String TAG = MainServer.class.getSimpleName();

    public static String ACTION_TILT_FORWARD = "rapidos.action.tiltForward";
    public static String ACTION_TILT_RIGHT = "rapidos.action.tiltRight";
    public static String ACTION_TILT_BACKWARD = "rapidos.action.tiltBackward";
    public static String ACTION_TILT_LEFT = "rapidos.action.tiltLeft";
    public static String ACTION_CANCEL_LAST_TILT = "rapidos.action.cancelLastTilt";

    /**
     * The result codes run from 22 to 26, one for each tilt direction and one for cancelling the
     * last tilt, in the same order as the action strings above.
     */
    public static int ACTION_CODE_TILT_FORWARD = 22;
    public static int ACTION_CODE_TILT_RIGHT = 23;
    public static int ACTION_CODE_TILT_BACKWARD = 24;
    public static int ACTION_CODE_TILT_LEFT = 25;
    public static int ACTION_CODE_CANCEL_LAST_TILT = 26;

    /**
     * Created once in init and reused for every gesture processed while the service lives.
     */
    private GestureRecognizer mGestureRecognizer;

    /**
     * Singleton overlay fetched once in init; showActionFeedback sets its type, theme and tint
     * again before each display.
     */
    ActionFeedbackOverlay mActionFeedback;

    /**
     * Rebuilt by updateAppTheme on each start; the theme id is 0 when the general theme preference
     * is neither "light" nor "dark".
     */
    ContextThemeWrapper mAppThemeContext;
    /**
     * Built by loadFeedbackTheme and used to resolve action icons and the feedback icon tint, so
     * it must be set before any gesture is processed.
     */
    ContextThemeWrapper mFeedbackThemeContext;
    int mFeedbackTheme ;


    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");

        // The language and the dark theme are applied before init, so every later step of the
        // service runs with them in place.
        AppHelper.setLocale(mContext, App.getGeneralPrefHelper().getLanguage());
        setTheme(R.style.AppTheme_Dark);

        init();
    }

    private void init(){

        loadDefaults();

        mGestureRecognizer = new GestureRecognizer();
        mActionFeedback = ActionFeedbackOverlay.i();

        // One listener serves both preference helpers, and onDestroy removes exactly these two
        // registrations, so any new add here needs a matching remove there.
        App.getActivationPrefHelper().addPrefsListener(mPrefsListener);
        App.getActionsPrefHelper().addPrefsListener(mPrefsListener);

        setWidget(WidgetOverlay.i());
        setSettingsActivityClass(SettingsActivity.class);

        // STATE_LOADED clears the activated flags but leaves the started flags alone, because only
        // STARTED and STOPPED change them.
        updateState(STATE_LOADED);

    }

    private void loadDefaults(){

    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");


        // The preference listeners are dropped before the base teardown, so no preference change
        // reaches the server while it is being destroyed.
        App.getActivationPrefHelper().removePrefsListener(mPrefsListener);
        App.getActionsPrefHelper().removePrefsListener(mPrefsListener);

        super.onDestroy();
    }

    @Override
    public synchronized boolean startAction(ResultReceiver receiver) {
        boolean success = false;

        try {
            // The themes are loaded first because the feedback theme context is later needed to
            // tint and resolve icons in processGesture.
            updateAppTheme();
            loadFeedbackTheme();

            enableProximityActivation(App.getActivationPrefHelper().getEnableProximityActivation());

            // For example, a minimum hand-slide time of 300 ms gives a 300 ms covering validation
            // delay, a 2300 ms covering timeout, and at most one proximity action every 500 ms.
            getProximityDetector().setCoveringValidationDelay(App.getActivationPrefHelper().getHandSlideMinDuration());
            getProximityDetector().setCoveringTimeout( App.getActivationPrefHelper().getHandSlideMinDuration()+2000);
            getProximityDetector().setActionThrottle(500);

            GestureLibrary.i().load();
            // The base start gets null, so the only result sent for this call is the one in the
            // finally block below.
            super.startAction(null);


            if (App.getGeneralPrefHelper().getPersistentNotification()) {
                switchToForeground();
            }


            if (App.getActivationPrefHelper().getEnableHotspot()){
                startActivationHotspot();
            }

            if (App.getActivationPrefHelper().getAutoShowWidget()){
                WidgetOverlay.i().showOnUi();
            }

            // Reached only when every step succeeded; STATE_STARTED sets the started flags that
            // onPrefChanged checks.
            updateState(STATE_STARTED);
            success = true;
        }
        catch(BreakException e){
            LogHelper.logx(e);

            // An early break still reports success
            success = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally {
            // The result is sent from finally, so the caller gets exactly one reply on every path.
            if (receiver!=null){
                sendResult(receiver, ACTION_CODE_START, success);
            }
        }

        return success;
    }

    @Override
    public synchronized void stopAction(ResultReceiver receiver) {

        try {
            // The base stop runs first, then the widget is hidden and the gesture library and
            // action manager are released.
            super.stopAction(null);

            if (WidgetOverlay.i().isShowing()){
                WidgetOverlay.i().hideOnUi();
            }

            GestureLibrary.i().release();
            App.getActionManager().release();
        } finally{
            ShellManager.i().release();

            if (receiver != null){
                sendResult(receiver, ACTION_CODE_STOP, true);
            }

            updateState(STATE_STOPPED);
        }

    }

    @Override
    public synchronized boolean activateAction(ResultReceiver receiver) {
        boolean success = false;
        try {
            // After the base activation succeeds, the gesture pad is shown; a BreakException skips
            // the pad and leaves the state as it was.
            super.activateAction(null);

            GesturePadOverlay.i().showOnUi();

            updateState(STATE_ACTIVATED);
            LogHelper.log("rapidos activated");
            success = true;
        }
        catch(BreakException e){
            LogHelper.logx(e);

            // An early break still reports success
            success = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
            // Only a general failure shows the activation-failed toast to the user.
            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
        }
        finally {
            if (receiver != null){
                sendResult(receiver, ACTION_CODE_ACTIVATE, success);
            }
        }

        return success;
    }

    @Override
    public synchronized  void activateWithPreviewAction(ResultReceiver receiver) {
        // The preview variant does exactly the same thing as a plain activation.
        activateAction(receiver);
    }


    @Override
    public synchronized void deactivateAction(ResultReceiver receiver) {
        boolean success = false;

        try {
            // Hides the pad and, if the widget is showing, pins it instead of hiding it.
            super.deactivateAction(null);

            GesturePadOverlay.i().hideOnUi();
            if (WidgetOverlay.i().isShowing()){
                WidgetOverlay.i().pinOnUi();
            }
            LogHelper.log("rapidos deactivated");
            success = true;
        } catch(BreakException e){
            // Here a BreakException is only logged and success stays false, unlike in startAction
            // and activateAction.
            LogHelper.log(TAG, "activateAction", e.getMessage());
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            // STATE_DEACTIVATED is set in finally, so the activated flags are cleared even when
            // deactivation failed.
            updateState(STATE_DEACTIVATED);

            if (receiver != null){
                sendResult(receiver, ACTION_CODE_DEACTIVATE, success);
            }
        }
    }

    @Override
    public synchronized void cancelActivationAction(ResultReceiver receiver) {
        boolean success = false;
        try {

            // deactivateAction gets null, so the caller receives only this method's single
            // ACTION_CODE_DEACTIVATE reply.
            deactivateAction(null);
            success = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null) {
                sendResult(receiver, ACTION_CODE_DEACTIVATE, success);
            }
        }
    }


    @Override
    public synchronized void processGesture(final ResultReceiver receiver) {
        // The receiver goes to the base class only; the no-argument processGesture sends no result
        // of its own.
        super.processGesture(receiver);
        processGesture();
    }

    @Override
    public void addStateListener(ResultReceiver listener) {
        // Adds the listener without checking for duplicates, so a listener added twice gets every
        // state twice.
        mServerStateListeners.add(listener);
    }

    private void notifyServerStateListeners(int state){
        Bundle extras = new Bundle();  // put state
        extras.putInt(DATA_STATE, state);

        LogHelper.log("notifyServerStateListeners");

        LogHelper.log("mServerStateListeners.size() "+ mServerStateListeners.size());
        // Iteration runs over a snapshot of the list, so a listener added during the loop misses
        // this state; every listener gets the same Bundle.
        for (ResultReceiver listener : (CopyOnWriteArrayList<ResultReceiver>) mServerStateListeners) {
            listener.send(ACTION_CODE_STATE_CHANGED, extras);
        }
    }


    @Override
    public void onProximityCovered() {

        // Each covering toggles activation: it deactivates when activated and activates otherwise.
        if (isActivated()){
            deactivateAction(null);

        }
        else{
            activateAction(null);
        }


    }

    @Override
    public void onProximityUncovered() {
        super.onProximityUncovered();
    }

    @Override
    public void onProximityCanceled() {
        LogHelper.log("onProximityCanceled");
    }

    @Override
    public void onHotspotTouchUp() {
        LogHelper.log("onHotspoTouchUp");

    }

    @Override
    public void onHotspotClick() {
        LogHelper.log("onHotspotClick");

        if (isActivated() == false){
            // Activation runs on a new thread through processAction, which hands ACTION_ACTIVATE
            // to the base class, so the synchronized activation work stays off the calling thread;
            // when the server is already activated, the click does nothing.
            new Thread(new ProcessActionTask(this, ACTION_ACTIVATE, null)).start();
        }
    }

    @Override
    public void onProximityAction() {
        LogHelper.log( "onProximityAction");
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients drive the service through start intents and ResultReceivers.
        return null;
    }


    @Override
    protected Notification buildNotification() {
        // The mapping is "high" to HIGH and "default" to DEFAULT, while "low" and any other value
        // give MIN.
        int priority = NotificationCompat.PRIORITY_MIN;
        String priorityPref = App.getGeneralPrefHelper().getNotificationPriority();

        LogHelper.log("priorityPref : "+priorityPref);

        if (priorityPref.equals("high")){
            priority =  NotificationCompat.PRIORITY_HIGH;
        }
        else if (priorityPref.equals("default")){
            priority =  NotificationCompat.PRIORITY_DEFAULT;
        }
        else if (priorityPref.equals("low")){
            priority =  NotificationCompat.PRIORITY_MIN;
        }
        int iconRes ;
        // Devices before Lollipop use the launcher mipmap, and later ones use the dedicated
        // notification drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            iconRes =R.mipmap.ic_launcher;
        }
        else{
            iconRes = R.drawable.ic_notif_app_icon;
        }
        return NotifyUtil.buildNotification(mContext, iconRes
                , ProHelper.getAppTitle(mContext)
                , MainActivity.class
                , MainServer.class
                , priority
                , mContext.getResources().getColor(R.color.launcher_icon_color));
    }

    @Override
    protected void onPrefChanged(String prefKey){
        // Changes are ignored while the service is not started, because startAction reads the same
        // preferences again.
        if ( this.isStarted()) {

            if (prefKey.equals(ActivationPrefHelper.KEY_PREF_ENABLE_HOTSPOT)){
                if (App.getActivationPrefHelper().getEnableHotspot()){
                    startActivationHotspot();
                }
                else{
                    getHotspot().end();
                }
            }
            else if (prefKey.equals(ActivationPrefHelper.KEY_PREF_HOTSPOT_PORTRAIT_SIZE)
                    || prefKey.equals(ActivationPrefHelper.KEY_PREF_HOTSPOT_LANDSCAPE_SIZE)
                    || prefKey.equals(ActivationPrefHelper.KEY_PREF_HOTSPOT_PORTRAIT_POS)
                    || prefKey.equals(ActivationPrefHelper.KEY_PREF_HOTSPOT_LANDSCAPE_POS)
                    ){
                // A change to the hotspot size or position restarts the hotspot only if it is
                // enabled; otherwise the new values wait for the next start.
                if (App.getActivationPrefHelper().getEnableHotspot()){
                    startActivationHotspot();
                }
            }
            else if ( prefKey.equals(ActionsPrefHelper.KEY_PREF_ACTION_FEEDBACK_THEME)){
                loadFeedbackTheme();
            }
            else if ( prefKey.equals(ActivationPrefHelper.KEY_PREF_ENABLE_PROXIMITY_ACTIVATION)){
                enableProximityActivation(App.getActivationPrefHelper().getEnableProximityActivation());
            }

        }

    }



    @Override
    public void onOrientationChanged(){
        super.onOrientationChanged();
        // The hotspot is restarted so that startActivationHotspot picks up the position and size
        // stored for the new orientation.
        if (getHotspot().isStarted()){
            getHotspot().end();
            startActivationHotspot();
        }
    }

    private void loadFeedbackTheme(){
        // For example, "light" gives AppTheme_Light_Feedback, while any value other than "light"
        // or "dark" leaves the theme at 0.
        int theme = 0;
        String themePref =  App.getActionsPrefHelper().getActionFeedbackTheme();
            if (themePref.equals("light")){
                theme = R.style.AppTheme_Light_Feedback;
            }
            else if (themePref.equals("dark")){
                theme = R.style.AppTheme_Dark_Feedback;
            }

        mFeedbackTheme = theme;
        mFeedbackThemeContext = new ContextThemeWrapper(mContext, mFeedbackTheme);
    }

    public void showActionFeedback( List<ActionFeedbackOverlay.Notification> notifications){

        // Any type value other than the three listed keeps whatever type the overlay already had.
        String typePref = App.getActionsPrefHelper().getActionFeedbackType();
        if (typePref.equals("textAndIcon")){
            mActionFeedback.setType(ActionFeedbackOverlay.TYPE_TEXT_AND_ICON);
        }
        else if (typePref.equals("text")){
            mActionFeedback.setType(ActionFeedbackOverlay.TYPE_TEXT);
        }
        else if (typePref.equals("icon")){
            mActionFeedback.setType(ActionFeedbackOverlay.TYPE_ICON);
        }


        String themePref = App.getActionsPrefHelper().getActionFeedbackTheme();
        if (themePref.equals("light")){
            mActionFeedback.setTheme(R.style.AppTheme_Light_Feedback);
        }
        else if (themePref.equals("dark")){
            mActionFeedback.setTheme(R.style.AppTheme_Dark_Feedback);
        }

        // The tint comes from mFeedbackThemeContext, not from the theme just set on the overlay,
        // so loadFeedbackTheme must have run first; startAction and theme preference changes
        // ensure that.
        mActionFeedback.setIconTintColor(ThemeHelper.getColor(mFeedbackThemeContext, R.attr.feedbackIconColor));

        mActionFeedback.showNotificationOnUi(notifications);
    }

    /**
     * Flow: read the pad's gesture, convert it, recognize it, then build feedback from the first
     * result, run its action and decide the pad's next state; any failure is logged and leaves the
     * pad as it is.
     */
    public void processGesture(){
        LogHelper.log("processGesture");

        List<ActionFeedbackOverlay.Notification> notifications = new ArrayList();

        try{
            Gesture nativeGesture = GesturePadOverlay.i().getGesture();
            // A missing gesture becomes an exception caught below, so the pad is neither cleared
            // nor deactivated.
            if (nativeGesture== null ){
                throw new Exception("GesturePadOverlay gives null gesture");
            }

            final StrokeGesture gesture = StrokeGesture.createStrokeGesture(nativeGesture);

            List<GestureRecognizer.Result> detectionResult = mGestureRecognizer.recognize(gesture);


            if (detectionResult.size() > 0) {

                // Only the first recognized result is used; any other matches are ignored.
                final Action action = detectionResult.get(0).action() ;

                Drawable notifIcon = null;
                // An icon set on the action itself is used when present, and otherwise the default
                // icon is resolved against the feedback theme.
                if (action.hasParamIcon() && action.getParamIcon() != null){
                    notifIcon = action.getParamIcon();
                }
                else{
                    notifIcon = action.getIcon(mFeedbackThemeContext);
                }

                String notifTitle = null;

                if (action.hasParamTitle()){
                    notifTitle = action.getParamTitle();
                }
                // A title set on the action wins unless it is null or empty; in that case the
                // action's own title is used.
                if (notifTitle == null || action.getParamTitle().isEmpty()) {
                    notifTitle = action.getTitle();
                }

                notifications.add(new ActionFeedbackOverlay.Notification(notifTitle, notifIcon, !action.hasParamIcon()));
                // Feedback is shown before the action starts, and the action runs on its own
                // thread, so this method does not wait for it and its exceptions are logged on
                // that thread.
                if (App.getActionsPrefHelper().getEnableActionFeedback()) {
                    showActionFeedback(notifications);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            action.run();
                        } catch (Exception e) {
                            LogHelper.logx(e);
                        }
                    }
                }).start();


                // Persistent actions keep the pad active and clear it for the next stroke, while
                // all others end activation.
                if (action.shouldPersistAfterRecognition()) {
                    GesturePadOverlay.i().clearOnUi();
                }
                else {
                    deactivateAction(null);
                }
            }
            else {
                // With no match, the pad is cleared and the server stays activated so the user can
                // draw again.
                GesturePadOverlay.i().clearOnUi();
            }

        }
        catch(Exception e){
            LogHelper.logx(e);
        }
    }


    @Override
    protected void startActivationHotspot(){
        Point pos = null;
        Size size = null;
        // The position and size come from the preferences of the current orientation.
        if (DisplayHelper.isPortrait(mContext)){
            pos = App.getActivationPrefHelper().getHotspotPortraitPos();
            size = App.getActivationPrefHelper().getHotspotPortraitSize();
        }
        else{
            pos = App.getActivationPrefHelper().getHotspotLandscapePos();
            size = App.getActivationPrefHelper().getHotspotLandscapeSize();
        }

        startActivationHotspot(pos, size);
    }

    @Override
    protected boolean processAction(String action, final ResultReceiver receiver){
        LogHelper.log("processAction : "+ action);

        // ACTION_LOAD, sent by the boot receiver, loads the server and starts it only when
        // autostart is enabled.
        if (action.equals(BaseServer.ACTION_LOAD)){
            super.loadAction(receiver);

            if (App.getGeneralPrefHelper().getAutostartServerOnBoot()){
                startAction(null);
            }

        }

       else if (!super.processAction(action, receiver)){
            if (action.equals(ACTION_CANCEL_ACTIVATION)){
                cancelActivationAction(receiver);
            }

        }

        // Always returns true, whether or not any branch handled the action.
        return true;
    }


    private synchronized void updateState(int state){
        // ACTIVATED sets the activated flags and keeps the started flags; any other state clears
        // the activated flags, STARTED sets the started flags, STOPPED clears them, and LOADED and
        // DEACTIVATED leave them as they are.
        mState = state;

        if (mState == STATE_ACTIVATED){
            LogHelper.log("updateState STATE_ACTIVATED ");

            mIsActivated = true;
            // Both the instance flags and the static flags are updated together.
            sIsActivated = true;
        }
        else{
            mIsActivated = false;
            sIsActivated = false;

            if (mState == STATE_DEACTIVATED){
                LogHelper.log("updateState STATE_DEACTIVATED ");
            }

            if (mState == STATE_STARTED){
                LogHelper.log("updateState STATE_STARTED ");

                mIsStarted = true;
                sIsStarted = true;
            }
            else if (mState == STATE_STOPPED){
                mIsStarted = false;
                sIsStarted = false;
            }
        }


        // Listeners are notified last, so they see the flags already changed.
        notifyServerStateListeners(state);
    }

    @Override
    public synchronized boolean isStarted(){

        return mIsStarted;
    }


    public synchronized void updateAppTheme(){

        int theme = 0;
        String themePref = App.getGeneralPrefHelper().getTheme();
        if (themePref.equals("light")){
            theme = R.style.AppTheme_Light;
        }
        else if (themePref.equals("dark")){
            theme = R.style.AppTheme_Dark;
        }

        mAppThemeContext = new ContextThemeWrapper(mContext, theme);
    }


    /**
     * Holds the server only weakly, so the thread does not keep the service alive; if the server
     * has been collected, the task does nothing.
     */
    private static class ProcessActionTask implements Runnable {
        WeakReference outerPtr;
        String action;
        ResultReceiver receiver;
        public ProcessActionTask(MainServer server, String action, ResultReceiver receiver) {
            outerPtr = new WeakReference(server);
            this.action = action;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            MainServer server = (MainServer)outerPtr.get();
            if (server != null) {
                server.processAction(action, receiver);
            }
        }
    }

}

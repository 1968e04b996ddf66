/*
 * Runs an unbound Android service that takes requests as start intents and dispatches them to
 * server actions. onStartCommand reads the intent's action string and an optional ResultReceiver,
 * then hands both to a new thread whose task calls processAction. processAction matches the string
 * and calls the matching synchronized action method, and replies go back through the receiver as
 * an action code plus a result bundle. The actions share the started and activated flags (with
 * static mirrors), the proximity detector, the hotspot overlay, the widget and a single state
 * listener that updateState notifies. A start must come before any activation, and a stop cancels
 * any activation before it shuts down the watchers and overlays.
 */
package com.privenex.tafEventControl.server;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.util.AnchorOverlay;
import com.privenex.tafEventControl.proximity.ProximityDetector;
import com.privenex.tafEventControl.ui.Feedback.ActionFeedbackOverlay;
import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RecentAppsManager;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.managers.RunningAppsWatcher;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.ui.components.hotspot.HotspotOverlay;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/*************************************************************

 This class listens to external requests and dispatches them
 to the server actions.

 * */


public class BaseServer extends Service {
	
	public static String TAG = BaseServer.class.getSimpleName();
	/**
	 * Set true when init runs and false at the end of onDestroy; volatile so other threads see the
	 * change.
	 */
	public static volatile boolean isServiceRunning = false;

	
	
    /**
     * State codes passed to updateState and sent to listeners under DATA_STATE. STATE_ACTIVATED
     * sets the activated flag and every other code clears it, while STARTED and STOPPED also set
     * or clear the started flag.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_UNLOADED = 0;
    public static int STATE_LOADED = 1;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    
	/**
	 * Action strings that processAction compares against the intent action. Those without a branch
	 * there, such as the scroll, eventor and isActivated actions, make it return false with no
	 * reply.
	 */
	public static String ACTION_DEACTIVATE = "gestorControl.action.deactivate";	
	public static String ACTION_ACTIVATE = "gestorControl.action.activate";
	public static String ACTION_LOAD  = "gestorControl.action.load";
    public static String ACTION_UNLOAD = "gestorControl.action.unload";
    public static String ACTION_START = "gestorControl.action.start";
    public static String ACTION_IS_ACTIVATED  = "gestorControl.action.isActivated";
    public static String ACTION_IS_STARTED  = "gestorControl.action.isStarted";
	public static String ACTION_STOP = "gestorControl.action.stop";
    
	public static String ACTION_ADD_STATE_LISTENER = "gestorControl.action.addStateListener";

	public static String ACTION_PAUSED  = "gestorControl.action.deactivated";
	public static String ACTION_CANCEL_NOTIFICATION = "gestorControl.action.cancelNotification";
	public static String ACTION_SETTINGS  = "gestorControl.action.settings";
	
	public static String ACTION_SHOW_WIDGET  = "gestorControl.action.showWidget";

	public static String ACTION_CANCEL_ACTIVATION = "gestorControl.action.cancelActivation"; 
	public static String ACTION_ACTIVATE_WITH_PREVIEW  = "gestorControl.action.activateWithPreview";
	public static String ACTION_STOP_SCROLLING  = "gestorControl.action.stopScrolling";
	
	public static String ACTION_SCROLL_FLOW_UP  = "gestorControl.action.scrollFlowUp";
	public static String ACTION_SCROLL_FLOW_DOWN  = "gestorControl.action.scrollFlowDown";
	public static String ACTION_SCROLL_FLOW_RIGHT  = "gestorControl.action.scrollFlowRight";
	public static String ACTION_SCROLL_FLOW_LEFT  = "gestorControl.action.scrollFlowLeft";

	public static String ACTION_SCROLLTOEND_UP  = "gestorControl.action.scrollToEndUp";
	public static String ACTION_SCROLLTOEND_DOWN  = "gestorControl.action.scrollToEndDown";
	public static String ACTION_SCROLLTOEND_RIGHT  = "gestorControl.action.scrollToEndRight";
	public static String ACTION_SCROLLTOEND_LEFT  = "gestorControl.action.scrollToEndLeft";

	public static String ACTION_START_EVENTOR = "gestorControl.action.startEventor";
	public static String ACTION_STOP_EVENTOR = "gestorControl.action.stopEventor";
	
	public static String ACTION_PIN_WIDGET = "gestorControl.action.pinWidget";
	
	public static String ACTION_PROCESS_GESTURE = "gestorControl.action.processGesture";
	public static String ACTION_CANCEL_GESTURE = "gestorControl.action.cancelGesture";
	  

	/**
	 * DATA_RECEIVER carries the caller's ResultReceiver in the start intent, DATA_RESULT holds the
	 * boolean reply, and DATA_STATE holds the state code in listener notifications.
	 */
	public static String DATA_RECEIVER = "dataReceiver";
	public static String DATA_RESULT = "dataResult";
	public static String DATA_STATE = "dataState";
	
	

	/**
	 * Result codes passed to ResultReceiver.send so the caller can tell which request a reply
	 * answers; ACTION_CODE_STATE_CHANGED marks listener notifications rather than replies.
	 */
	public static int ACTION_CODE_START = 1001;
	public static int ACTION_CODE_STOP = 1002;
	public static int ACTION_CODE_IS_ACTIVATED = 1003;
	public static int ACTION_CODE_IS_STARTED = 1004;
	public static int ACTION_CODE_ACTIVATE = 1005;
	public static int ACTION_CODE_DEACTIVATE = 1006;
	public static int ACTION_CODE_ADD_STATE_LISTENER = 1007;
	public static int ACTION_CODE_STATE_CHANGED = 1008;
	
	public static int ACTION_CODE_CANCEL_ACTIVATION = 1009;
	public static int ACTION_CODE_STOP_SCROLLING = 1010;
	public static int ACTION_CODE_SCROLL_FLOW_UP = 1011;
	public static int ACTION_CODE_SCROLL_FLOW_DOWN = 1012;
	public static int ACTION_CODE_SCROLL_FLOW_RIGHT = 1013;
	public static int ACTION_CODE_SCROLL_FLOW_LEFT = 1014;
	public static int ACTION_CODE_SCROLLTOEND_UP = 1015;
	public static int ACTION_CODE_SCROLLTOEND_DOWN = 1016;
	public static int ACTION_CODE_SCROLLTOEND_RIGHT = 1017;
	public static int ACTION_CODE_SCROLLTOEND_LEFT = 1018;
	public static int ACTION_CODE_START_EVENTOR = 1019;
	public static int ACTION_CODE_STOP_EVENTOR = 1020;
	public static int ACTION_CODE_PIN_WIDGET = 1021;
	public static int ACTION_CODE_ACTIVATE_WITH_PREVIEW = 1022;
	public static int ACTION_CODE_PROCESS_GESTURE = 1023;
	public static int ACTION_CODE_CANCEL_GESTURE = 1024;

	
	protected Context mContext;
	
	/**
	 * Instance flags read by isStarted and isActivated. updateState writes them together with the
	 * static copies below, so the static isStartedAction and isActivatedAction can answer without
	 * an instance.
	 */
	protected volatile boolean mIsActivated = false;
	protected volatile boolean mIsStarted = false;
	protected static boolean sIsActivated = false;
	protected static boolean sIsStarted = false;

	/**
	 * Static; set by activateWithPreviewAction and cleared by resetActivationParams, which both
	 * deactivateAction and stopAction run.
	 */
	protected static boolean mIsActivatedWithPreview = false;
	
	/**
	 * A background looper thread with its handler, plus a handler on the thread that runs
	 * onCreate; onDestroy clears both queues and quits the looper.
	 */
	protected volatile HandlerThread mThread;
	protected volatile Handler mAsyncHandler;
	protected volatile Handler mUiHandler;
	/**
	 * ResultReceivers told of state changes. The list is copy-on-write so notification can iterate
	 * while a request thread replaces the listener.
	 */
	protected CopyOnWriteArrayList mServerStateListeners;
	protected BroadcastReceiver mReceiver;
	protected int mState;
	
	/**
	 * Rotation angle last seen; onConfigurationChanged compares against it so onOrientationChanged
	 * fires only when the angle differs.
	 */
	protected int mCurrentOrientationAngle;
	
	protected PrefsListener mPrefsListener;

	/**
	 * When false, the proximity listener drops every event and startAction leaves the detector
	 * off.
	 */
	boolean mEnableProximityActivation;
	ProximityDetector mProximityDetector;
	ProximityListenerImpl mProximityListener;
	
	boolean mIsActivatedByProximity;

	private HotspotListenerImpl mActivationSpotListener;
	private HotspotOverlay mHotspot;
	
	/**
	 * Widget supplied through setWidget. The pin, show and stop paths call it without a null
	 * check, so it must be set before those requests arrive.
	 */
	WidgetOverlayBase mWidget; 
	
	Class mSettingsActivityClass;
	/**
	 * Last non-null intent passed to onStartCommand.
	 */
	Intent mIntent;
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		LogHelper.log(TAG, "onCreate");
		mContext = getApplicationContext();
		
		// init hands mContext to the detector, the overlay and the receiver, so mContext must be
		// assigned first.
		init();
		
		// Baseline for the angle comparison in onConfigurationChanged.
		mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);

	}
	
	
	private void init()
	{
		isServiceRunning = true;

		// Defaults go first so the proximity flag is false before any detector or listener exists.
		loadDefaults();
		
        mProximityDetector = new ProximityDetector(mContext);
				
		// getLooper waits for the thread to create its looper and returns none for a thread that
		// was never started, so start must come before the handler is built.
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler = new Handler(mThread.getLooper());
		// A Handler built with no argument binds to the current thread's looper, which for
		// onCreate is the main thread.
		mUiHandler = new Handler();

		// Created before updateState below, which iterates it; the list is still empty then, so
		// the STATE_LOADED notification reaches nobody.
		mServerStateListeners = new CopyOnWriteArrayList();
		
		mHotspot = new HotspotOverlay(mContext) ;
		
		// Listeners hold the server only weakly, so the overlay and detector do not keep a
		// destroyed service reachable.
		mActivationSpotListener = new HotspotListenerImpl(this);
		mHotspot.addListener(mActivationSpotListener);

		mPrefsListener = new PrefsListener(BaseServer.this);

		mProximityListener = new ProximityListenerImpl(this);
		mProximityDetector.addListener(mProximityListener);

		// From here on, screen, phone and system-dialog broadcasts can deactivate the server;
		// onDestroy unregisters the receiver.
		registerReceiver();

		updateState(STATE_LOADED);
	}
	void  loadDefaults()
	{
		mEnableProximityActivation = false;
		mIsActivatedByProximity = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind and reach the server only through start intents
		// that carry a ResultReceiver.
		return null;
	}

	@Override
	public void onDestroy() 
	{	
		LogHelper.log(TAG, "onDestroy");
		
		
		// Queued work is dropped and the looper quit first, so no posted task runs while the
		// teardown below proceeds.
		mUiHandler.removeCallbacksAndMessages(null);
		mAsyncHandler.removeCallbacksAndMessages(null);
		mThread.getLooper().quit();
		
		mHotspot.removeListener(mActivationSpotListener);
		
		unregisterReceiver(mReceiver);

		// A running server is stopped so the watchers, detector and overlays are shut down before
		// the service ends.
		if (mIsStarted){
			stopAction(null);
		}	
		
		mServerStateListeners.clear();

		isServiceRunning = false;
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		if (intent == null)
		{
			LogHelper.log(TAG, "onStartCommand   intent is null");
		}
		else
		{
			LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
		}
		
		// A null intent comes from the system restarting a sticky service; with nothing to
		// dispatch, the method only asks to stay sticky.
		if (intent == null) return START_STICKY;
					
		mIntent = intent;
		
		String action = intent.getAction();
		
		// The caller's reply channel; when it is null, the actions send no reply.
		ResultReceiver resultReceiver = intent.getParcelableExtra(DATA_RECEIVER);

		try{
			if (action != null){
				// Each request runs on its own new thread, so two requests have no guaranteed
				// order; the synchronized action methods keep them from running at the same time,
				// but do not order them.
				new Thread(new ProcessActionTask(this
					            , action
					            , resultReceiver)).start();	
			}
			else{
				throw new Exception("Action is null");
			}	
		}
		
		 catch (Exception exp){
			// Only the null-action case and thread creation can land here; exceptions inside the
			// task happen on the new thread and are not caught by this block.
			LogHelper.log(TAG,"onStartCommand", exp.getMessage());
		   }

	
		return START_STICKY;       
	}
	
	 /**
	  * Holds the server weakly, so a pending request does not keep a destroyed service alive; if
	  * the server is gone when the thread runs, the request is dropped and no reply is sent.
	  */
	 protected static class ProcessActionTask implements Runnable {
		
		String action;
		ResultReceiver receiver;
		WeakReference outerPtr;
        public ProcessActionTask(BaseServer server, String action, ResultReceiver receiver) {
            outerPtr = new WeakReference(server);
            this.action = action;
            this.receiver = receiver;
        }
     
		@Override 
		public void run() {	
			
			 BaseServer server = (BaseServer) outerPtr.get();
			 if(server != null) {
	         	// processAction's boolean result is discarded, so an unmatched action is simply
	         	// ignored.
	         	server.processAction(action, receiver);
			 }
		}
	}
         
	/**
	 * Records the option, and switches the detector only when the server is started; otherwise
	 * startAction reads the flag later and starts the detector then.
	 */
	protected void enableProximityActivation(boolean enable){
		mEnableProximityActivation = enable;
		
		if (!isStarted()) 
        	return;
		
		if(enable){
        	mProximityDetector.start();
        }
        else{
        	mProximityDetector.stop();
        }
				
	}
	protected void setWidget(WidgetOverlayBase widget)
	{
		mWidget = widget;
		
	}

	protected void setSettingsActivityClass(Class settingsActivityClass)
	{
		mSettingsActivityClass = settingsActivityClass;
		
	}

	/**
	 * Replies with the action code as resultCode and the boolean under DATA_RESULT; callers check
	 * the receiver for null first because it is dereferenced here.
	 */
	protected void sendResult(ResultReceiver receiver, int action, boolean result)
	{
        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_RESULT, result);

        receiver.send(action, bundle);
	}
	
	
	/**
	 * processAction passes the same receiver for both arguments, so that receiver gets the
	 * confirmation reply and afterwards every ACTION_CODE_STATE_CHANGED notification.
	 */
	public void addStateListenerAction(ResultReceiver receiverBase, ResultReceiver listener) 
	{	
		mServerStateListeners.clear();// we allow only one listener for now
		addStateListener(listener);
				
		if(receiverBase != null)
			sendResult(receiverBase, ACTION_CODE_ADD_STATE_LISTENER, true);
	}
	
	public void isStartedAction(ResultReceiver receiver)
	{
		// The log and the reply each read the flag through the synchronized isStarted.
		LogHelper.log(TAG, "isStartedAction : " + isStarted());

		if(receiver != null)
			sendResult(receiver, ACTION_CODE_IS_STARTED, isStarted());
		
	}
	
	/**
	 * Static variant that reads the mirror updateState keeps, so code without a server reference
	 * can query it.
	 */
	public static boolean isStartedAction()
	{
		return sIsStarted;
	}
	
	public static boolean isActivatedAction()
	{
		return sIsActivated;
		
	}

	public synchronized void loadAction(ResultReceiver receiver)
	{
		
	}
	public synchronized boolean startAction(final ResultReceiver receiver)
	{
		boolean handled = true;
		try{
						
			// Starting twice is not an error for the caller: the BreakException is only logged,
			// and the reply still reports true.
			if (mIsStarted){
				throw new BreakException("Server is already started");
			}
			if(mEnableProximityActivation){			
				mProximityDetector.start();
			}

	        RunningAppsManager.i().start();
	        RecentAppsManager.i().start(mContext);
	        
	        if(!ApiHelper.appsWatcherNeedsAccessibility()){
	        	// The watcher refreshes with a 1500 ms delay; when ApiHelper says it needs
	        	// accessibility, it is not started here.
	        	RunningAppsWatcher.i().setWatcherRefreshDelay(1500L);
		        RunningAppsWatcher.i().start();
	        }

	        AnchorOverlay.i(mContext).showOnUI();
	        
		}
		catch(BreakException exp){
			LogHelper.logx(exp);
		}
		catch(Exception exp){
			// Any other failure is logged and rethrown, so no reply is sent and the exception ends
			// the request thread.
			LogHelper.logx(exp);
			throw exp;
        }

		if(receiver != null)
			sendResult(receiver, ACTION_CODE_START, handled);
		return handled;
	}	
	
	public synchronized void stopAction(ResultReceiver receiver)
	{
		LogHelper.log(TAG, "stopAction");

		try{

			// Shutdown runs in roughly the reverse order of startAction, after any activation is
			// cancelled; the receiver gets no reply here.
			if(isActivated())
			{
				cancelActivationAction(null);
			}
			
			if(mProximityDetector.isRunning()){            	
        		mProximityDetector.stop();
            }
			
			mHotspot.end();

			if(!ApiHelper.appsWatcherNeedsAccessibility())
				RunningAppsWatcher.i().stop();
			RecentAppsManager.i().stop();
			RunningAppsManager.i().stop();

			mWidget.hide();
			
			ActionFeedbackOverlay.i().hide();
			AnchorOverlay.i(mContext).hide();

	    	stopForeground(true);

	    	resetActivationParams();
		}
		catch(Exception exp){
			// Any exception is logged and swallowed, which also skips every step after the one
			// that failed; stopAction never throws to onDestroy or processAction.
			LogHelper.logx(exp);
        }
		
	}
	
	public synchronized boolean activateAction(ResultReceiver receiver)
	{
		boolean result = true;
		
		try{
			
			// Throws a RuntimeException, after a toast, when the server is not started; the catch
			// below logs it and rethrows it.
			checkServerStart();
			
			
			// A second activate request cancels the current activation first.
			if (mIsActivated ){
				cancelActivationAction(null);
			}		
		
		}
		catch(Exception exp){
			LogHelper.logx(exp);
			throw exp;
        }
		return result;
	}
	public synchronized void activateWithPreviewAction(ResultReceiver receiver)
	{		
		LogHelper.log("activateWithPreviewAction");

		// Cancellation comes before the preview flag is set, because the deactivation path calls
		// resetActivationParams, which would clear the flag.
		if (mIsActivated )
		{
			LogHelper.logx(new Exception("Server is already activated"));
			cancelActivationAction(null);
		}
		
		mIsActivatedWithPreview = true;
		activateAction(receiver);
	}
	
	public synchronized void cancelActivationAction(ResultReceiver receiver)
	{
		// Delegates to deactivateAction, so cancel and deactivate share one path through
		// resetActivationParams.
		deactivateAction(receiver);		
	}	
	
	public synchronized void deactivateAction(ResultReceiver receiver)
	{
		try{
			
			resetActivationParams();
		
		}
		catch(Exception exp){
			LogHelper.logx(exp);
			throw exp;
        }
		
	}
	
	public synchronized void processGesture(ResultReceiver receiver)
	{
		
	}
	
	public synchronized void cancelGesture(ResultReceiver receiver)
	{
		
		
	}
	
    /**
     * The toasting variant, used by activateAction.
     */
    public synchronized void checkServerStart(){
    	checkServerStart(true);
    }
    
	/**
	 * Throws whenever the server is not started; promptMsg only decides whether the user also sees
	 * the message.
	 */
	public synchronized void checkServerStart(boolean promptMsg)
	{
		if(!mIsStarted)
		{
			if(promptMsg)
				MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
			throw new RuntimeException("Server is not started");
		}
	}

	public synchronized void openSettingsAction()
	{
		Intent intent = new Intent(mContext,mSettingsActivityClass);
		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
		// activity if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
        
	}
	
	/**
	 * Appends without clearing, unlike addStateListenerAction, so direct callers can register more
	 * than one listener.
	 */
	public void addStateListener(ResultReceiver receiver) 
	{	
		mServerStateListeners.add(receiver);
	}
	/**
	 * Sends one shared Bundle, holding the state under DATA_STATE, to every listener with
	 * ACTION_CODE_STATE_CHANGED; the copy-on-write iterator sees the list as it stood when
	 * iteration began.
	 */
	private void notifyServerStateListeners(int state) {

		Bundle bundle = new Bundle();
        bundle.putInt(DATA_STATE, state);
       
        for (Iterator iter = mServerStateListeners.iterator(); iter.hasNext();){
        	ResultReceiver listener = (ResultReceiver) iter.next();
        	
			listener.send(ACTION_CODE_STATE_CHANGED, bundle);
		}
	}

	/**
	 * Empty hook; PrefsListener forwards changed keys here.
	 */
	protected void onPrefChanged(String key){
			
	}
	public void onOrientationChanged(){
				
	}
    
    /**
     * Empty hooks; ProximityListenerImpl calls them only while proximity activation is enabled.
     */
    public void onProximityCovered() {						

    }

    public void onProximityUncovered() {	

    	
    }

    public void onProximityCanceled() {	
    }

	public void onProximityAction() {	

	}


	/**
	 * Empty hooks reached through HotspotListenerImpl.
	 */
	public void onHotspotClick(){
		
	}

	public void onHotspotTouchUp() {
		
	}

	public void onHotspotTouchDown() {
		
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        int angle = DisplayHelper.getScreenOrientationAngle(mContext);
        
        System.out.println(TAG + " : onConfigurationChanged");

		// Only a change in rotation angle calls onOrientationChanged; a configuration change that
		// keeps the same angle, such as a locale change, is only logged.
		if(angle != mCurrentOrientationAngle){
			mCurrentOrientationAngle = angle;
	        onOrientationChanged();
		}
	}
	/**
	 * Clears the per-activation options; run by deactivateAction and stopAction.
	 */
	protected void resetActivationParams()
	{
		mIsActivatedWithPreview = false;
	}
	
	protected ProximityDetector getProximityDetector(){
    	return mProximityDetector;
    }

	protected void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		// Screen broadcasts reach only receivers registered at runtime, as this one is. SCREEN_ON
		// is registered but onReceive ignores it.
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		
		mReceiver = new InnerBroadcastReceiver(this);
		registerReceiver(mReceiver, filter);
	}
	
	protected HotspotOverlay getHotspot(){
		return mHotspot;
	}
	
	/**
	 * switchToForeground uses whatever this returns as the foreground notification.
	 */
	protected Notification buildNotification()
	{
		return null;
		
	}
	/**
	 * Holds the server weakly, so the registration does not keep a destroyed server reachable;
	 * broadcasts arriving after the server is collected are ignored.
	 */
	private static class InnerBroadcastReceiver extends BroadcastReceiver 
	{
		WeakReference outerPtr;
		
		public InnerBroadcastReceiver(BaseServer server)
		{
			outerPtr = new WeakReference(server);
		}
		
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	 BaseServer server = (BaseServer) outerPtr.get();
   		 	if(server == null) 
   		 		return;

            String action = intent.getAction();

            LogHelper.log(TAG,"onReceive : " + action);

            // Screen-off, phone-state and close-system-dialog broadcasts each end the current
            // activation; any other action, including SCREEN_ON, returns here.
            if( !(action.equals(Intent.ACTION_SCREEN_OFF) 
            		|| action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            		|| action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            		)){
            	return;
            }

            if(server.isActivated()){  
            	server.deactivateAction(null);
           
            }
        }
    }
	


	/**
	 * Compares the action against each known string in turn and calls the matching method, passing
	 * the caller's receiver where that method can reply; returns false only when no branch
	 * matches.
	 */
	protected boolean processAction(String action, ResultReceiver receiver) 
	{
		boolean handled = true;	
 
		
		LogHelper.log("processAction : " + action);
		
		if (action.equals(ACTION_CANCEL_GESTURE)) {
			cancelGesture(receiver);
		}
		else if (action.equals(ACTION_PROCESS_GESTURE)) {
			processGesture(receiver);
		}
		else if (action.equals(ACTION_ACTIVATE_WITH_PREVIEW)) {
			activateWithPreviewAction(receiver);
		}
		else if (action.equals(ACTION_PIN_WIDGET)) {
			mWidget.pinOnUi();
		}
		else if (action.equals(ACTION_LOAD)) {
			// Load and unload pass null, so those requests never reply even if a receiver was
			// given.
			loadAction(null);
		}
		else if (action.equals(ACTION_UNLOAD)) {
			stopAction(null);
			// stopSelf follows stopAction so the service ends and onDestroy runs afterwards.
			stopSelf();
		}
		else if (action.equals(ACTION_IS_STARTED)) {
			isStartedAction(receiver);
		}
		else if (action.equals(ACTION_ADD_STATE_LISTENER)) {
			addStateListenerAction(receiver, receiver);
		}
		else if (action.equals(ACTION_ACTIVATE)) {
			activateAction(receiver);
		}
		else if (action.equals(ACTION_DEACTIVATE)) {
			deactivateAction(receiver);
		}
		else if (action.equals(ACTION_START)) {
			startAction(receiver);
		}
		else if (action.equals(ACTION_STOP)) {
			stopAction(receiver);
			stopSelf();
		}
		else if (action.equals(ACTION_CANCEL_NOTIFICATION)) {
			// Drops foreground status and removes its notification but leaves the server running.
			stopForeground(true);
		}
		else if (action.equals(ACTION_SETTINGS)) {
			openSettingsAction();
		}	
		else if (action.equals(ACTION_SHOW_WIDGET)) {
			mWidget.showOnUi();
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	protected void startActivationHotspot()
	{
		
	}

	protected void startActivationHotspot(Point pos, Size size)
	{
		// Shows the hotspot in display mode with its corner at pos and the given width and height.
		mHotspot.start(HotspotOverlay.MODE_DISPLAY, pos.x, pos.y, size.width, size.height);
	}

	protected void switchToForeground()
	{
		// Uses notification id 1; stopAction and ACTION_CANCEL_NOTIFICATION undo this with
		// stopForeground(true).
		startForeground(1, buildNotification());
	}

	private synchronized void updateState(int state)
	{
		// Example: STATE_DEACTIVATED clears the activated flags and leaves started alone, while
		// STATE_STOPPED clears both; the STATE_LOADED from init also clears activated.
		mState = state;
		
		if(mState == STATE_ACTIVATED){	
			LogHelper.log("updateState STATE_ACTIVATED ");

			mIsActivated = true;
			sIsActivated = true;
		}
		else{
			mIsActivated = false;
			sIsActivated = false;
			
			if(mState == STATE_DEACTIVATED){	
				LogHelper.log("updateState STATE_DEACTIVATED ");
			}
			
			if(mState == STATE_STARTED){	
				LogHelper.log("updateState STATE_STARTED ");

				mIsStarted = true;
				sIsStarted = true;
			}
			else if(mState == STATE_STOPPED){	
				mIsStarted = false;
				sIsStarted = false;
			}
		}


		// Every call notifies, even when the code equals the previous state, since there is no
		// comparison.
		notifyServerStateListeners(state);
		
	}

	/**
	 * Synchronized, so a caller such as the broadcast receiver waits while any synchronized action
	 * holds the server lock.
	 */
	public synchronized boolean isStarted()
	{
		return mIsStarted;
	}

	public synchronized boolean isActivated()
	{
		return mIsActivated;
	}

	
	//====================================================
	private static class ProximityListenerImpl implements  ProximityDetector.ProximityListener{
		/**
		 * Each callback forwards only while the server exists and proximity activation is enabled,
		 * so turning the option off silences events without unregistering the listener.
		 */
		WeakReference outerPtr;
		public ProximityListenerImpl(BaseServer server){
			outerPtr = new WeakReference(server);
		}
		
		@Override
		public void onProximityCovered() {
			BaseServer outer = (BaseServer) outerPtr.get();
	        if(outer != null  && outer.mEnableProximityActivation ) {
	        	outer.onProximityCovered();
	        }
		}

		@Override
		public void onProximityUncovered() {
			BaseServer outer = (BaseServer) outerPtr.get();
	        if(outer != null  && outer.mEnableProximityActivation) {
	        	outer.onProximityUncovered();
	        }
		}

		@Override
		public void onProximityCanceled() {
			BaseServer outer = (BaseServer) outerPtr.get();
	        if(outer != null  && outer.mEnableProximityActivation) {
	        	outer.onProximityCanceled();
	        }
		}

		@Override
		public void onProximityAction() {
			BaseServer outer = (BaseServer) outerPtr.get();
	        if(outer != null && outer.mEnableProximityActivation) {
	        	outer.onProximityAction();
	        }
		}
		
	}
	  
	//==================================================
	  private static class HotspotListenerImpl extends HotspotOverlay.HotspotListener
	  {
		  /**
		   * Forwards click and touch events to the server's hotspot hooks, and drops them once the
		   * server has been collected.
		   */
		  WeakReference outerPtr;
	    	
		    public HotspotListenerImpl(BaseServer server){
				  outerPtr = new WeakReference(server);
			  }
		  
			@Override
			public void onClick() {
				 BaseServer server = (BaseServer) outerPtr.get();
		       	 if(server == null) 
		       		 return;
		       	 
				 server.onHotspotClick();
			}

			@Override
			public void onTouchDown() {
				 BaseServer server = (BaseServer) outerPtr.get();
		       	 if(server == null) 
		       		 return;
		       	 
				 server.onHotspotTouchDown();
			}

			@Override
			public void onTouchUp() {
				 BaseServer server = (BaseServer) outerPtr.get();
		       	 if(server == null) 
		       		 return;
		       	 
				 server.onHotspotTouchUp();
			}
			
	  }

	//==================================================  
	 private static class PrefsListener extends BasePrefsHelper.PrefsListener{
		 /**
		  * Forwards changed preference keys to BaseServer.onPrefChanged while the server is still
		  * reachable.
		  */
		 WeakReference outerPtr;
		public PrefsListener(BaseServer server){
			outerPtr = new WeakReference(server);
		}
		
		public void onPrefChanged(String key){
			
	       	 BaseServer server = (BaseServer) outerPtr.get();
	       	 if(server == null) 
	       		 return;
	       	
	    	server.onPrefChanged(key);
		}
	}
	
}

/*
 * Proximity sensor readings are turned into a cover-then-uncover gesture that is reported to
 * listeners. A reading counts as covered when it is 0 or below a fifth of the sensor's maximum
 * range. A covered reading schedules a check on a background handler after the validation delay.
 * That check confirms the cover only if no newer reading arrived, then schedules a timeout that
 * cancels it. Uncovering after a confirmed cover fires an action and starts a throttle window.
 * Screen off, a locked screen or call activity cancel a confirmed cover. start() must run first
 * because it creates the handler used by readings.
 */
package com.privenex.tafEventControl.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PhoneHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;

public class ProximityDetector  implements SensorEventListener {

    public static String TAG = ProximityDetector.class.getSimpleName();
    private Context mContext;
    SensorManager mSensorManager;
    Sensor mProximitySensor;
    boolean mIsStarted;
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    protected BroadcastReceiver mReceiver;
    private long mLastActionTime;


    /**
     * For example, a sensor with a maximum range of 5 gets a threshold of 1.0, so readings of 0 up
     * to just below 1.0 count as covered.
     */
    private static float COVERING_MAX_DISTANCE_FACTOR = 0.2f;
    private static long COVERING_VALIDATION_DELAY_MS = 700;
    private static long COVERING_TIMEOUT_MS = 5000;
    private static long ACTION_THROTTLE_MS = 5000;

    /**
     * Incremented on every reading; delayed callbacks compare their saved id with it to detect
     * newer readings.
     */
    long mCurrentProximityEventId;
    boolean mIsCovered;
    float mCoveredStateMaxDistance;
    /**
     * Only the uncovered, covered and canceled values are ever stored here. STATE_ACTION is only
     * sent to listeners.
     */
    int mState;
    private static int STATE_UNCOVERED = 0;
    private static int STATE_COVERED = 1;
    private static int STATE_CANCELED = 2;
    private static int STATE_ACTION = 3;


    private long mCoveringValidationDelay;
    private long mCoveringTimeout;
    private long mActionThrottle;

    private WeakArrayList mProximityListeners;

    public ProximityDetector(Context context){
        mContext = context;
        init();
    }


    private void init(){

        loadDefaults ();
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // With no proximity sensor, the threshold stays 0.0f, so only a reading of exactly 0 would
        // count as covered.
        if (mProximitySensor != null) {
            mCoveredStateMaxDistance = mProximitySensor.getMaximumRange() * COVERING_MAX_DISTANCE_FACTOR;
            LogHelper.log("mCoveredStateMaxDistance : " + mCoveredStateMaxDistance);
        }

        mProximityListeners = new  WeakArrayList ();

    }


    private void loadDefaults () {
        mIsStarted = false;
        mCoveringValidationDelay = COVERING_VALIDATION_DELAY_MS;
        mCoveringTimeout = COVERING_TIMEOUT_MS;
        mActionThrottle = ACTION_THROTTLE_MS;
        resetParams ();
    }

    public void setActionThrottle (long delay) {
        mActionThrottle = delay;
    }

    public void setCoveringTimeout (long delay) {
        mCoveringTimeout = delay;
    }

    /**
     * The delay setters are read when callbacks are scheduled, so changes apply to later
     * scheduling only.
     */
    public void setCoveringValidationDelay (long delay) {
        mCoveringValidationDelay = delay;
    }

    /**
     * Starts the process of detecting the action
     */
    synchronized public void start() {
        // A second start is ignored. If any step throws, mIsStarted stays false and start can be
        // tried again.
        if (mIsStarted) return;
        try {
            resetParams ();
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

            registerReceiver();

            mSensorManager.registerListener(this, mProximitySensor,  SensorManager.SENSOR_DELAY_NORMAL);

            mIsStarted = true;
        }catch (Exception  e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Stops the process of detecting the action
     */
    synchronized public void stop() {
        if (!mIsStarted) return;
            // The flag is cleared before cleanup, so the detector counts as stopped even if a
            // cleanup step throws.
            mIsStarted = false;
        try {
            mContext.unregisterReceiver(mReceiver);
            mSensorManager.unregisterListener(this);


            // Dropping pending callbacks before quitting the looper discards any queued validation
            // or timeout checks.
            mAsyncHandler.removeCallbacksAndMessages(null);
            mThread.getLooper().quit();

        }catch (Exception  e) {
            LogHelper.logx(e);
        }


    }


    synchronized public boolean isRunning ()
    {
        return mIsStarted;
    }

    protected void registerReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        mReceiver = new BroadcastReceiverImpl(this);

        mContext.registerReceiver(mReceiver, filter);

    }

    synchronized public  void processProximityEvent (float distance)  {
        LogHelper.log("Proximity Sensor Reading:" + String.valueOf(distance));
        // Every reading bumps the id, even one later ignored, which invalidates checks that are
        // still pending.
        mCurrentProximityEventId++;
        boolean isCovered = (distance == 0) || (distance < mCoveredStateMaxDistance);


        // Readings only drive the gesture while the screen is on and unlocked with no active call.
        if (DisplayHelper.isScreenOn(mContext) && !DisplayHelper.isScreenLocked(mContext) && !PhoneHelper.isCallActive(mContext)) {
            if (isCovered) {
                // Within the throttle window the reading is dropped before mIsCovered is updated.
                // For example, an action at 10000 ms and a cover at 14000 ms with a 5000 ms
                // throttle is ignored.
                if ((System.currentTimeMillis() - this.mLastActionTime) <= mActionThrottle) return;
                // Clears earlier validation and timeout checks, so only the newest covered reading
                // is pending.
                mAsyncHandler.removeCallbacksAndMessages(null);
                // The id of this reading is kept, so a newer reading makes the check fail.
                final long eventId = mCurrentProximityEventId;
                mAsyncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        validateCoveredState (eventId);
                    }
                }, mCoveringValidationDelay);
            }else if (mIsCovered) {
                int prevState = mState;
                mState = STATE_UNCOVERED;
                notifyProximityListeners(mState);
                if (prevState == STATE_COVERED){
                    mLastActionTime = System.currentTimeMillis();
                    notifyProximityListeners(STATE_ACTION);
                }
            }
            mIsCovered = isCovered;
        }else {
            // Outside the allowed conditions, a confirmed cover is canceled, so a later uncover
            // produces no action.
            if (mState == STATE_COVERED) {
                cancelProximityState();
            }
        }


    }

    /**
     * Runs on the handler thread. The cover is confirmed only if no reading came after the
     * covering one and it is still covered. The timeout check is scheduled with the same id.
     */
    synchronized public void validateCoveredState (long eventId)  {
        if (mCurrentProximityEventId == eventId && mIsCovered) {
            mState = STATE_COVERED;
            notifyProximityListeners(mState);
            mAsyncHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkCoveringTimeout (eventId);
                }
            }, mCoveringTimeout);
        }
    }

    synchronized  public void checkCoveringTimeout (long eventId)  {

        // Matching ids mean the sensor reported nothing since covering. The canceled state then
        // blocks the action on uncover.
        if (mCurrentProximityEventId == eventId) {
            if (mState ==  STATE_COVERED) {
                LogHelper.log("Covering timeout !");
                cancelProximityState();
            }
        }
    }
    private void cancelProximityState () {
        mState = STATE_CANCELED;
        notifyProximityListeners(mState);
        mIsCovered = false;
    }

    /**
     * mLastActionTime is not reset here, so the throttle window carries across stop and start.
     */
    private void resetParams () 
    {
        mIsCovered = false;
        mCurrentProximityEventId = 0;
        mState = STATE_UNCOVERED;
    }


    public  void addListener (ProximityListener l) {
        mProximityListeners.addUnique(l);
    }

    /**
     * Listeners run on whichever thread reported the change: the sensor callback, the handler
     * thread or the broadcast receiver.
     */
    public void notifyProximityListeners(int state) {

        for(Object listener: mProximityListeners) {
            if (state == STATE_COVERED) {
                ((ProximityListener)listener).onProximityCovered();
            } else if (state == STATE_UNCOVERED) {
                ((ProximityListener)listener).onProximityUncovered();
            }else if (state == STATE_CANCELED) {
                ((ProximityListener)listener).onProximityCanceled();
            } else if (state == STATE_ACTION) {
                ((ProximityListener)listener).onProximityAction();
            }

        }



    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY){
            // values[0] of a proximity event is the measured distance.
            processProximityEvent (sensorEvent.values[0]);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface ProximityListener {
        public void onProximityCovered ();
        public void onProximityUncovered ();
        public  void onProximityCanceled ();
        public  void onProximityAction ();
    }

    private static class BroadcastReceiverImpl extends BroadcastReceiver {
        /**
         * A weak reference, so the registered receiver does not keep the detector alive.
         */
        WeakReference outerPtr;

        public BroadcastReceiverImpl(ProximityDetector outer) {
            super();
            outerPtr = new WeakReference(outer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ProximityDetector outer = (ProximityDetector)outerPtr.get();


             if (outer != null) {
                 String action = intent.getAction();
                 LogHelper.log("BroadcastReceiver  onReceive : " + action);

                 // Under the detector's lock, like the handler thread's checks of the same state.
                 synchronized (outer) {
                 // Screen off cancels a confirmed cover, as does a ringing or off-hook phone
                 // below.
                 if(action.equals(Intent.ACTION_SCREEN_OFF)){
                     if (outer.mState == STATE_COVERED)
                        outer.cancelProximityState();
                 }else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
                     String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                     LogHelper.log("phone state   : " + phoneState);
                     if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) || phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                         if (outer.mState == STATE_COVERED)
                            outer.cancelProximityState();
                     }
                 }
                 }
            }
        }
    };
}

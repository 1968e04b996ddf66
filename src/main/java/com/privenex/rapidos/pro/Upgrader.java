/*
 * Runs the in-app upgrade purchase through UpgradeManager for the product id given in the
 * constructor, and reacts to purchase and pro-state results. The activity is held weakly, and the
 * listener and callback hold the Upgrader weakly, so none of them keeps the others alive. Calls go
 * in this order: construct, setup() to register the listener and start the manager, upgrade() to
 * launch the purchase, forward activity results to handleActivityResult, and release() at the end.
 * When a result changes the pro state, it is saved through ProHelper.updateProState and the
 * activity is recreated.
 */
package com.privenex.rapidos.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.iab.UpgradeManager;

import java.lang.ref.WeakReference;

public class Upgrader
{
    static String TAG = Upgrader.class.getSimpleName();

    private Context mContext;
    UpgradeManager mUpgradeManager;
    private UpgradeListenerImpl mUpgradeListener;
    UpgradeCallback mUpgradeCallback;
    private WeakReference mActivityPtr;


    public Upgrader(Activity activity)
    {
        // Once the activity is collected, upgrade() and restartActivity do nothing.
        mActivityPtr =new WeakReference(activity);
        mContext = activity.getApplicationContext();
        mUpgradeCallback = new UpgradeCallback(this);
        mUpgradeManager = new UpgradeManager(mContext,"YOUR_LICENSE_PUBLIC_KEY"
                                                ,"com.privenex.rapidos.permanent.pro");
        mUpgradeListener = new UpgradeListenerImpl(this);
    }
    public synchronized void upgrade()
    {
        LogHelper.log(TAG,"upgrade");
        Activity activity = (Activity) mActivityPtr.get();

        // If the activity is already gone, the upgrade request is dropped without notice.
        if(activity == null)
            return;

        mUpgradeManager.upgrade(activity);
    }


    public synchronized void setup()
    {

        // The listener is added only when the manager reports that it is not set up, so repeated
        // setup calls don't add it again.
        if(!mUpgradeManager.isSetup())
        {
            mUpgradeManager.addListener(mUpgradeListener);
            mUpgradeManager.setup();
        }
    }


    public synchronized void release()
    {
        if(mUpgradeManager.isSetup())
        {
            mUpgradeManager.release();
        }
    }

    /**
     * Passes the result straight to the manager and returns its boolean.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return mUpgradeManager.handleActivityResult(requestCode,resultCode,data);
    }


    /**
     * A static nested class with a weak reference, so the manager's listener does not keep the
     * Upgrader alive.
     */
    private static class UpgradeListenerImpl extends UpgradeManager.UpgradeListener
    {
        WeakReference outerPtr;

        public UpgradeListenerImpl(Upgrader upgrader)
        {
            outerPtr =new WeakReference(upgrader);
        }
        @Override
        public void onPurchaseFinished(boolean success)
        {
            LogHelper.log("onPurchaseFinished : "+success);

            final Upgrader outer =(Upgrader) outerPtr.get();

            if(outer == null)
                return;

            // Acts only on a success while the app is not yet pro. If the activity is gone, the
            // state is still saved but no alert or restart happens.
            if(success && !App.isPro())
            {
                ProHelper.updateProState(success);
                final Activity activity = (Activity) outer.mActivityPtr.get();
                if(activity != null)
                    MsgHelper.alert(activity,ResHelper.getResString(outer.mContext, R.string.pro_upgradeMessage), new Runnable(){

                        @Override
                        public void run() {
                            outer.restartActivity();
                        }
                    });
            }
        }

        @Override
        public void onProStateReceived(boolean isPro)
        {
            LogHelper.log("onProStateReceived : ");
            LogHelper.log("isPro : "+isPro);

            final Upgrader outer =(Upgrader) outerPtr.get();

            if(outer == null)
                return;

            // Acts only when the reported state differs from the current one. new Handler() binds
            // to the calling thread's Looper and throws on a thread without one. Posting makes the
            // recreate run after this callback returns.
            if(App.isPro() != isPro)
            {
                ProHelper.updateProState(isPro);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        outer.restartActivity();
                    }
                });
            }
        }

        @Override
        public void onPurchaseAgain()
        {
            final Upgrader outer =(Upgrader) outerPtr.get();

            if(outer == null)
                return;

            // Treats the event as a purchase the user already owns and sets pro to true when it
            // isn't set yet.
            if(!App.isPro())
            {
                ProHelper.updateProState(true);
                final Activity activity = (Activity) outer.mActivityPtr.get();
                if(activity != null)
                    MsgHelper.alert(activity,ResHelper.getResString(outer.mContext, R.string.pro_upgradeAgainMessage), new Runnable(){

                        @Override
                        public void run() {
                            outer.restartActivity();
                        }
                    });
            }
        }

        @Override
        public void onPurchaseFailed()
        {
            Upgrader outer =(Upgrader) outerPtr.get();

            if(outer == null)
                return;

            Activity activity = (Activity) outer.mActivityPtr.get();

            if(activity != null)
                MsgHelper.alert(activity,ResHelper.getResString(outer.mContext, R.string.pro_failedPurchaseMessage));
        }
    }



    public UpgradeCallback getUpgradeCallback()
    {
        return mUpgradeCallback;
    }

    /**
     * A Runnable form of upgrade(), usable as the r argument of ProHelper.getProFeatureMsgDialog;
     * it does nothing once the Upgrader is collected.
     */
    public static class UpgradeCallback implements Runnable {
        WeakReference outerPtr;

        public UpgradeCallback(Upgrader upgrader)
        {
            outerPtr =new WeakReference(upgrader);
        }
        @Override
        public void run() {
            Upgrader upg = (Upgrader) outerPtr.get();
            if(upg!= null)
                upg.upgrade();
        }

    }

    private void restartActivity()
    {
        Activity activity = (Activity) mActivityPtr.get();

        if(activity != null)
        {
            // Recreating the activity rebuilds its UI, so code such as ProHelper.getAppTitle reads
            // the new pro state.
            activity.recreate();
        }
    }

}

package com.privenex.taflib.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;

import billing.BillingStandIn;

/**
 * Buys the pro upgrade, one in-app item, through the billing service (here the stand-in in
 * stubs/billing). setup() opens the service and reports whether the item is owned; upgrade()
 * buys it. Listeners are called on the thread that calls setup() or upgrade().
 */
public class UpgradeManager {
    public static String TAG = UpgradeManager.class.getSimpleName();

    private Context mContext;
    private String mPublicKey;
    private String mSku;
    private BillingStandIn mBilling;
    private boolean mIsSetup = false;
    private ArrayList<UpgradeListener> mListeners = new ArrayList<UpgradeListener>();

    public static class UpgradeListener {
        /**
         * The item was bought (success true).
         */
        public void onPurchaseFinished(boolean success) {
        }

        /**
         * Whether the item is owned, as the service reports it at setup.
         */
        public void onProStateReceived(boolean isPro) {
        }

        /**
         * An upgrade was asked for an item already owned.
         */
        public void onPurchaseAgain() {
        }

        /**
         * The purchase did not go through.
         */
        public void onPurchaseFailed() {
        }
    }

    public UpgradeManager(Context context, String publicKey, String sku) {
        mContext = context;
        mPublicKey = publicKey;
        mSku = sku;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(UpgradeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void setup() {
        mBilling = new BillingStandIn(mContext, mPublicKey);
        mIsSetup = true;

        boolean owned = mBilling.isPurchased(mSku);
        for (UpgradeListener listener : new ArrayList<UpgradeListener>(mListeners)) {
            listener.onProStateReceived(owned);
        }
    }

    public synchronized boolean isSetup() {
        return mIsSetup;
    }

    /**
     * Closes the service and drops the listeners; setup() may be called again afterwards.
     */
    public synchronized void release() {
        mBilling = null;
        mIsSetup = false;
        mListeners.clear();
    }

    /**
     * Buys the item: onPurchaseAgain when it is already owned, onPurchaseFinished(true) when the
     * purchase goes through, onPurchaseFailed otherwise.
     */
    public synchronized void upgrade(Activity activity) {
        ArrayList<UpgradeListener> listeners = new ArrayList<UpgradeListener>(mListeners);

        if (mBilling == null) {
            LogHelper.logx(TAG, "upgrade", new Exception("UpgradeManager is not set up"));
            for (UpgradeListener listener : listeners) {
                listener.onPurchaseFailed();
            }
        } else if (mBilling.isPurchased(mSku)) {
            for (UpgradeListener listener : listeners) {
                listener.onPurchaseAgain();
            }
        } else if (mBilling.purchase(activity, mSku)) {
            for (UpgradeListener listener : listeners) {
                listener.onPurchaseFinished(true);
            }
        } else {
            for (UpgradeListener listener : listeners) {
                listener.onPurchaseFailed();
            }
        }
    }

    /**
     * Returns true when the result was the billing service's own and has been handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingStandIn billing = mBilling;
        return billing != null && billing.handleActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Fans server results out to registered Receiver callbacks: each result that arrives is handed to
 * a new thread, which calls every receiver held in a WeakArrayList in turn.
 */
package com.privenex.rapidos.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class ServerResultReceiver extends ResultReceiver {
    public static String TAG = ServerResultReceiver.class.getSimpleName();

    private WeakArrayList mReceivers ;

    @Override
    protected void onReceiveResult(final int resultCode,final Bundle resultData) {

        LogHelper.log(TAG, "onReceiveResult : " + resultCode);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                dispatchResult(resultCode, resultData);
            }
        };
        // A fresh thread per result means the sender never blocks, but two results may be
        // dispatched at the same time or out of order.
        new Thread(r).start();

    }

    private void dispatchResult(final int resultCode,final Bundle resultData) {
        for(ServerResultReceiver.Receiver r : (Iterable<ServerResultReceiver.Receiver>) mReceivers){
            r.onReceiveResult(resultCode, resultData);
        }
    }

    protected ServerResultReceiver() {
        // With a null Handler, onReceiveResult runs on whatever thread sent the result, which is
        // why dispatch moves to its own thread.
        super((Handler)null);
        mReceivers = new WeakArrayList();

    }

    public synchronized void addReceiver(Receiver receiver) {
        mReceivers.addUnique(receiver);
    }

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }
}

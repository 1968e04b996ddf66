/*
 * Fans out each result the service sends back through this ResultReceiver to the registered
 * Receiver objects. Results arrive on the handler given to the constructor, and each one is then
 * handed to a new thread that calls the receivers in turn.
 */
package com.privenex.tafEventControl.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.Iterator;

// extension of our own so we can callback multiple receivers
public class ServerResultReceiver extends ResultReceiver {
    public static String TAG = ServerResultReceiver.class.getSimpleName();
    private WeakArrayList mReceivers;

    public ServerResultReceiver(Handler handler) {
        super(handler);
        mReceivers = new WeakArrayList();

    }

    /**
     * addUnique keeps a receiver from being registered twice, so it is called once per result.
     */
    public synchronized void addReceiver(Receiver receiver) {
        mReceivers.addUnique(receiver);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        LogHelper.log(TAG, "onReceiveResult : " + resultCode);
        // dispatch on a separate thread
        Runnable dispatchTask = new Runnable()
        {
            @Override
            public void run()
            {
                dispatchResult(resultCode, resultData);
            }
        };

        // Uses a new thread per result so the handler's thread is not blocked, though two results
        // may then reach receivers concurrently or in either order.
        new Thread(dispatchTask).start();

    }
    private void dispatchResult(int resultCode, Bundle resultData){
        Iterator<Receiver> it = mReceivers.iterator();
        while (it.hasNext()){
            // Every receiver gets the same Bundle instance, so changes one makes are seen by the
            // next.
            it.next().onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}

package com.privenex.tafEventControl.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.privenex.taflib.helpers.AsyncHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Manager is responsible for communicating with the service that is running the eventor server.
//
// . It sends the user requests to the server through Intents (start service with specified action).
// The user actions are illustrated in the methods below :
// activateAsync()
// deactivateAsync()
// stopAsync()
// processGestureAsync()
// . It receives notifications from the server (state change)
// through the ServerResultReceiver.
//
// the main methods include :
// methods for adding listeners for server state change and query responses
// methods for user requests

public class BaseServerManager  implements ServerResultReceiver.Receiver {
    private static String TAG = BaseServerManager.class.getSimpleName();

    // queries intents reception
    private ServerResultReceiver mServerReceiver;
    // thread and handler on which server results are received
    private HandlerThread mThread;
    private Handler mHandler;
    // server state listeners
    private WeakArrayList mServerStateListeners;
    // for querys response
    private HashMap mServerResponseListeners;
    private Context mContext;

    // server states
    private int mServerState = BaseServer.STATE_UNLOADED;

    protected Class<?> getServiceClass(){
        return null;
    }

    protected BaseServerManager(Context context){
        LogHelper.log("ServerManager constructor");

        try {
            mContext = context;

            mThread = new HandlerThread("");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());

            mServerReceiver = new ServerResultReceiver(mHandler);
            // receive server results ourselves
            mServerReceiver.addReceiver(this);

            mServerStateListeners = new  WeakArrayList();
            mServerResponseListeners = new HashMap();

            // register for state notifications if the service is already running.
            if(isServiceRunning()){
                sendServerStateListener();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public boolean isServiceRunning(){
        return BaseServer.isServiceRunning ;
    }

    public boolean isStarted(){
        return BaseServer.isStartedAction();
    }
    public boolean isActivated(){
        return BaseServer.isActivatedAction();
    }


    // request server to process the gesture asynchronously
    // call the callback back when gesture is processed
    public void processGestureAsync(CallbackListener callback){
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("processGestureAsync");
        task.setCallback(callback);
        task.setQuery(BaseServer.ACTION_PROCESS_GESTURE, BaseServer.ACTION_CODE_PROCESS_GESTURE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    // request server to start asynchronously
    // call the callback back when server is started
    public void startAsync(CallbackListener callback){
        ServerAsyncTask task = new ServerAsyncTask(this);

        task.setTag("startAsync");

        // keep this as a strong reference until we finish execution
        // it will be responsible for launching the start query
        task.setStrongCallback(new StartAsyncTask(this, callback));

        // in order to receive server state change notification
        task.setQuery(BaseServer.ACTION_ADD_STATE_LISTENER, BaseServer.ACTION_CODE_ADD_STATE_LISTENER);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        new Thread(task).start();
    }

    // request server to stop asynchronously
    // call the callback back when server is stopped
    public void stopAsync(CallbackListener callback){

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopAsync");
        task.setCallback(callback);

        task.setQuery(BaseServer.ACTION_STOP, BaseServer.ACTION_CODE_STOP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    // request server to activate itself asynchronously
    // call the callback back when server is activated
    public void activateAsync(CallbackListener callback){
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("activateAsync");
        task.setCallback(callback);

        task.setQuery(BaseServer.ACTION_ACTIVATE, BaseServer.ACTION_CODE_ACTIVATE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    // request server to deactivate itself asynchronously
    // call the callback back when server is deactivated
    public void deactivateAsync(CallbackListener callback){
        ServerAsyncTask task = new ServerAsyncTask(this);

        task.setTag("deactivateAsync");
        task.setCallback(callback);

        task.setQuery(BaseServer.ACTION_DEACTIVATE, BaseServer.ACTION_CODE_DEACTIVATE);

        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

///! Server responses
    private void addServerResponseListener(int responseCode, ServerResponseListener listener, boolean ...autoRemoveArg){
        boolean autoRemove = false;
        if(autoRemoveArg.length >= 1)
        {
            autoRemove = autoRemoveArg[0];
        }

        synchronized (mServerResponseListeners) {
            mServerResponseListeners.put(listener, new Pair(responseCode, autoRemove));
        }

    }

    private void notifyServerResponseListeners(int responseCode, Bundle bundle){
        synchronized (mServerResponseListeners) {
            Iterator it = mServerResponseListeners.entrySet().iterator();
            boolean result = bundle.getBoolean(BaseServer.DATA_RESULT);
            boolean autoRemove = false;
            int code;
            ServerResponseListener listener;

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                autoRemove = (Boolean)((Pair)entry.getValue()).second;
                code = (Integer)((Pair)entry.getValue()).first;
                listener = (ServerResponseListener) entry.getKey();

                // notify listeners registered for this code or for any code (-1)
                if(code == -1 || code == responseCode)
                {
                    listener.onReceiveResponse(responseCode, result ,bundle);

                    if (autoRemove) {
                        it.remove();
                    }
                }


            }
            // just clean any dirty bit
            bundle.remove(BaseServer.DATA_RESULT);
        }
    }

    private static class ServerResponseListener{
        public ServerResponseListener(){}
        public void onReceiveResponse(int responseCode, boolean result, Bundle bundle){}
    }

    public static class InnerServerResponseListener extends ServerResponseListener{
        protected WeakReference mTaskPtr;

        public InnerServerResponseListener(){
            super();
        }

        public void setServerAsyncTask(ServerAsyncTask task){
            mTaskPtr = new  WeakReference(task);
        }
    }

    // Calls sendResult when a server resposne received
    public static class DefaultResponseListener extends InnerServerResponseListener{
        public DefaultResponseListener(){
            super();
        }

        @Override
        public void onReceiveResponse(int responseCode, boolean result, Bundle bundle) {
            LogHelper.log(TAG, "onReceiveResponse ");
            ServerAsyncTask task = (ServerAsyncTask)mTaskPtr.get();
            if(task != null) {
                LogHelper.log(TAG, "tag :  " + task.mTag);
                task.sendResult(result);
            }
        }
    }



    private void notifyServerStateListeners(){
        Iterator<ServerStateListener> it = mServerStateListeners.iterator();
        while (it.hasNext()){
            it.next().onStateChanged(mServerState);
        }
    }

    public static class ServerStateListener{
        public void onStateChanged(int state){}
    }

    public void addServerStateListener(ServerStateListener listener){
        mServerStateListeners.addUnique(listener);
    }

    public void sendServerQuery(Intent intent){
        mContext.startService(intent);
    }

    public void sendServerStateListener(){
        Intent intent = new Intent(mContext, getServiceClass());
        intent.putExtra(BaseServer.DATA_RECEIVER, mServerReceiver);
        intent.setAction(BaseServer.ACTION_ADD_STATE_LISTENER);
        sendServerQuery(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        LogHelper.log(TAG, "onReceiveResult : " + resultCode);
        if(resultCode == BaseServer.ACTION_CODE_STATE_CHANGED ){
            mServerState = resultData.getInt(BaseServer.DATA_STATE);
            notifyServerStateListeners();
        }
        else{
            notifyServerResponseListeners(resultCode, resultData);
        }
    }

    protected static class ServerAsyncTask extends AsyncHelper.TimeoutRunnable{
        Intent mQueryIntent;
        private InnerServerResponseListener mResponseListener;
        private WeakReference mOuterPtr;
        private WeakReference mCallbackPtr;
        String TAG = "ServerAsyncTask";
        private String mTag = TAG;
        private String mQueryId;

        private int mResponseId;
        // a strong reference to the callback if we chose to override other
        // callback
        private CallbackListener mCallback;

        private Object mResponseCondVar = new Object();
        private volatile boolean mIsResultSent = false;

        public ServerAsyncTask(BaseServerManager outer) {
            mOuterPtr = new WeakReference(outer);

            // setup server query intent
            mQueryIntent = new Intent(outer.mContext, outer.getServiceClass());
            mQueryIntent.putExtra(BaseServer.DATA_RECEIVER, outer.mServerReceiver);
        }

        public void setTag(String tag){
            mTag = TAG + "::" + tag;
        }

        // the query action sent to the server and the response code expected back
        public void setQuery(String queryId, int responseId) {
            mQueryId = queryId;
            mResponseId = responseId;
        }

        // set a weak reference callback to be called once the task finished
        public void setCallback(CallbackListener callback){
            mCallbackPtr = new WeakReference(callback);
        }

        // set it as strong ref in case we construct it and discard the pointer
        // after this method return
        public void setStrongCallback(CallbackListener callback){
            mCallback = callback;
            mCallbackPtr = new WeakReference(mCallback);
        }

        // set the response listener that will handle the server response to our
        // query
        public void setResponseListener(InnerServerResponseListener responseListener){
            mResponseListener = responseListener;
            mResponseListener.setServerAsyncTask(this);
        }

        @Override
        public void timeoutRun(){
            LogHelper.log(mTag, "timeoutRun : start");
            BaseServerManager outer = (BaseServerManager)mOuterPtr.get();
            if(outer != null) {
                mQueryIntent.setAction(mQueryId);
                outer.addServerResponseListener(mResponseId, mResponseListener, true);
                outer.sendServerQuery(mQueryIntent);

                // keep current thread running till result is sent
                waitForResult();

                LogHelper.log(mTag, "timeoutRun : end");
            }
        }

        @Override
        protected void onTimedOut() {
            LogHelper.log(mTag, "onTimeouted : " );

            // report failure; the listener is dropped, so a late response finds no stale listener
            BaseServerManager outer = (BaseServerManager)mOuterPtr.get();
            if(outer != null) {
                synchronized (outer.mServerResponseListeners) {
                    outer.mServerResponseListeners.remove(mResponseListener);
                }
            }
            sendResult(false);
        }

        private void sendResult(boolean result){
            LogHelper.log(mTag, "sendResult : " + result );

            // wake up the thread waiting for the result
            synchronized (mResponseCondVar) {
                // The timeout and the response can both arrive; only the first one reports.
                if (mIsResultSent) return;
                mIsResultSent = true;
                mResponseCondVar.notify();
            }

            // let the caller know the task finished
            CallbackListener callback = (CallbackListener)mCallbackPtr.get();
            if(callback != null){
                callback.onFinish(result, null);
            }

            mResponseListener = null;
            terminate();
        }

        private void waitForResult(){
            synchronized (mResponseCondVar) {
                try {
                    if(!mIsResultSent) {
                        // wait until sendResult notifies
                        mResponseCondVar.wait();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Sends the start query once the state listener query succeeded,
    // otherwise reports the failure to the user callback.
    public static class StartAsyncTask extends CallbackListener{

        String TAG = "StartAsyncTask";

        WeakReference mCallback;
        WeakReference outerPtr;

        public StartAsyncTask(BaseServerManager outer, CallbackListener callback) {
            outerPtr = new WeakReference(outer);
            mCallback = new WeakReference(callback);
        }

        @Override
        public void onFinish(boolean result, Object obj) {
            BaseServerManager outer = (BaseServerManager)outerPtr.get();
            if(outer != null) {
                if(result) {
                    ServerAsyncTask task = new ServerAsyncTask(outer);
                    task.setTag("startAsync");
                    task.setCallback((CallbackListener)mCallback.get());
                    task.setQuery(BaseServer.ACTION_START,
                            BaseServer.ACTION_CODE_START);
                    task.setResponseListener(new DefaultResponseListener());
                    task.setTimeout(AsyncHelper.TIMEOUT_VERY_SLOW);

                    new Thread(task).start();
                }
                else{
                    // let the user know the task failed
                    CallbackListener callback = (CallbackListener)mCallback.get();
                    if(callback != null){
                        callback.onFinish(false, null);
                    }
                }
            }
        }
    }
}

/*
 * Listens for the boot-completed broadcast and starts MainServer with ACTION_LOAD; the server then
 * starts fully only if autostart is enabled in preferences.
 */
package com.privenex.rapidos.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.taflib.helpers.LogHelper;

public class ServerStarterReceiver extends BroadcastReceiver {
    public static String TAG = ServerStarterReceiver.class.getSimpleName();

    private Context mContext;

    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    public ServerStarterReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        LogHelper.log(TAG,"onReceive : "+ intent.getAction());

        //Boot receiver
        if (intent.getAction().equalsIgnoreCase(BOOT_ACTION)){
            loadService();
        }
    }

    private void loadService(){
        LogHelper.log(TAG,"loadService : "+ MainServer.ACTION_LOAD);
        Intent intent = new Intent(mContext, MainServer.class);
        intent.setAction(MainServer.ACTION_LOAD);
        mContext.startService(intent);
    }
}

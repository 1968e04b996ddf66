/*
 * Provides one lazily created manager per process that ties the base server manager to MainServer
 * as its service class.
 */
package com.privenex.rapidos.server;

import android.content.Context;

import com.privenex.tafEventControl.server.BaseServerManager;

public class ServerManager extends BaseServerManager {
    private static ServerManager sInstance=null;
    private static String TAG = ServerManager.class.getSimpleName();


    /**
     * The context is used only on the first call; every later call returns the existing instance
     * whatever context it passes.
     */
    public static synchronized ServerManager i(Context ctx){

        if (sInstance == null){
            sInstance = new ServerManager(ctx);
        }

        return sInstance;
    }

    protected ServerManager(Context ctx){
        super(ctx);
    }


    @Override
    protected Class getServiceClass(){
        return MainServer.class;
    }

}

/*
 * Builds the on-disk path of the native server binary from the app's files directory, and holds
 * the naming constants, file extensions, SELinux context labels and modes used for the server's
 * files.
 */
package com.privenex.tafEventControl.server;

import android.content.Context;

import com.privenex.taflib.helpers.PackageHelper;

public class NativeEventorHelper {
    static String TAG = "NativeServerHelper";
    static String SERVER_NAME  = "eventor";
    static String PIE_POSTFIX  = "-pie";

    static String SERVER_CHECK_FILE_EXT  = ".check";
    static String SERVER_PID_FILE_EXT  = ".pid";
    static String SERVER_LOG_FILE_EXT  = ".log";
    static String SERVER_VERSION_FILE = "version";

    // selinux contexts for the server files
    static String SERVER_DEFAULT_CONTEXT = "u:object_r:app_data_file:s0";
    static String SERVER_ELEVATED_CONTEXT = "u:object_r:system_file:s0";

    public static int SERVER_FILE_MODE = 770;
    public static int SERVER_FOLDER_MODE = 770;

    static String SERVER_FOLDER = "server";



    public static String getServerName(){
        return SERVER_NAME;
    }
    /**
     * The folder name is appended directly to whatever PackageHelper returns, with no separator
     * added, so the result is that string followed by "server/".
     */
    public static String getServerDir(Context context){
        String dir  = PackageHelper.getFilesDir(context);
        dir += SERVER_FOLDER;
        return dir + "/";
    }
    /**
     * Yields the server directory followed by "eventor".
     */
    public static String getServerPath(Context context){
        return getServerDir(context) + getServerName();
    }

}

package com.privenex.taflib.helpers;

import android.os.Environment;

import java.io.File;

public class StorageHelper {
    public static String TAG = StorageHelper.class.getSimpleName();

    /**
     * The folder of that name at the root of the external storage. It is not created here.
     */
    public static File getStorageDir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }
}

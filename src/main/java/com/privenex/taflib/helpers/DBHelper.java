package com.privenex.taflib.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper {
    public static String TAG = DBHelper.class.getSimpleName();

    /**
     * True when the app's database file of that name exists.
     */
    public static boolean checkDbExists(Context context, String dbName) {
        return context.getDatabasePath(dbName).exists();
    }

    /**
     * Copies the asset to the app's database of that name. A null dbName takes the asset's name
     * without its extension, so "rapidos.db" becomes the database "rapidos". Returns false and
     * logs when the copy fails.
     */
    public static boolean copyDataBaseFromAsset(Context context, String dbName, String assetName) {
        if (dbName == null) {
            int dot = assetName.lastIndexOf('.');
            dbName = dot > 0 ? assetName.substring(0, dot) : assetName;
        }

        File dbFile = context.getDatabasePath(dbName);
        // The databases folder does not exist before the first database is opened.
        dbFile.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dbFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            LogHelper.logx(TAG, "copyDataBaseFromAsset", e);
            // A partial copy would pass checkDbExists next time.
            dbFile.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }
}

/*
 * Plugs the app into Android's key/value backup service. It registers one helper for five shared
 * preference files under one key and one file helper for the database under another.
 * FileBackupHelper resolves file names against getFilesDir, so the override below turns the bare
 * database name into the real database file.
 */
package com.privenex.rapidos.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.prefs.ActionsPrefHelper;
import com.privenex.rapidos.prefs.ActivationPrefHelper;
import com.privenex.rapidos.prefs.GeneralPrefHelper;
import com.privenex.rapidos.prefs.GesturePrefHelper;
import com.privenex.rapidos.prefs.UiPrefHelper;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this,
                GeneralPrefHelper.SHARED_PREFERENCES_NAME,
                ActivationPrefHelper.SHARED_PREFERENCES_NAME,
                GesturePrefHelper.SHARED_PREFERENCES_NAME,
                ActionsPrefHelper.SHARED_PREFERENCES_NAME,
                UiPrefHelper.SHARED_PREFERENCES_NAME );
        // The key strings label each helper's data inside the backup set; the prefs data is stored
        // under the first.
        addHelper("backupKeyPrefs", prefs);

        //backing up the database
        FileBackupHelper dbs = new FileBackupHelper(this, DbHelper.DATABASE_NAME);
        addHelper("backupKeyDb", dbs);
    }

    // Files are resolved relative to the database folder so the db file gets backed up
    @Override
    public File getFilesDir(){
        // getDatabasePath gives the full path of the database file; for example
        // .../databases/rapidos has the parent .../databases, where DATABASE_NAME then resolves.
        File path = getDatabasePath(DbHelper.DATABASE_NAME);
        return path.getParentFile();
    }
}

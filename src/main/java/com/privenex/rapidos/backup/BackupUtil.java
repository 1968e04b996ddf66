/*
 * Copies the app's SQLite database and its named shared preference sets out to, and back from, a
 * "backup" folder under the app's storage directory. Each direction runs as the task of a
 * WorkerFragment with its progress UI turned on, and the task hands a single boolean back in a
 * Bundle under KEY_RET. The fragment's callback reads that boolean and shows a success or failure
 * toast. checkBackupAvailable reports a usable backup only when both the database and the
 * preferences are found there.
 */
package com.privenex.rapidos.backup;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.db.GestureDB;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BackupHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.StorageHelper;
import com.privenex.taflib.utils.WorkerFragment;

import java.io.File;

public class BackupUtil {
    /**
     * Every BackupHelper call and getBackupPath use this one subfolder name, so export, import,
     * the availability check and the path shown to the user all point at the same place.
     */
    private static String BACKUP_FOLDER = "backup";
    private static String TAG_BACKUP="tagBackup";
    private static String TAG_RESTORE="tagRestore";
    /**
     * Bundle key under which each task's run passes its outcome to onTaskFinished.
     */
    private static String KEY_RET="keyRet";

    /**
     * Any exception from the helpers is logged and turns into false, so callers can't tell a
     * failed check from a missing backup.
     */
    public static boolean checkBackupAvailable(final Context ctx){
        boolean backupFound = false;
        try {
            boolean dbFound = BackupHelper.checkImportDbExists(ctx,
                    BACKUP_FOLDER,
                    DbHelper.DATABASE_NAME);
            boolean prefsFound = BackupHelper.checkImportPrefsExist(ctx,
                    BACKUP_FOLDER,
                    App.getPrefNames());
            // Restore needs both parts: it reports failure unless the database import and the
            // preferences import both return true.
            backupFound = dbFound && prefsFound;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return backupFound;
    }


    /**
     * Builds the path as the storage dir for the app's name plus BACKUP_FOLDER; for a storage dir
     * S the result is S/backup. On an exception it returns "", and the success toast then shows an
     * empty path.
     */
    public static String getBackupPath(Context ctx){
        String path = "";
        try {
            File directory = new File(StorageHelper.getStorageDir(AppHelper.getAppName(ctx)),
                    BACKUP_FOLDER);

            path =  directory.getPath();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return  path;
    }


    /**
     * Returns the fragment even when starting it failed, so a caller holding it should not assume
     * the task ran.
     */
    public static WorkerFragment backup(final Context ctx, FragmentManager fm){
        WorkerFragment fragment = new WorkerFragment();
        fragment.enableProgressUi(true);
        fragment.setTask(new WorkerFragment.Task(){

            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle data) {
                boolean retStatus = false;
                LogHelper.log("AsyncTaskFragment : run ");
                try {
                    // Closes the helper's open connection before the database file is copied;
                    // SQLiteOpenHelper reopens it on the next get*Database call.
                    App.getDbHelper().close();
                    // && short-circuits, so the preferences are exported only after the database
                    // export returned true, and either false reports failure.
                    if ( BackupHelper.exportDatabase(ctx,
                                BACKUP_FOLDER,
                                DbHelper.DATABASE_NAME)
                        && BackupHelper.exportSharedPreferences(ctx,
                                BACKUP_FOLDER,
                                App.getPrefNames()) ){

                        retStatus = true;
                    } else {
                        retStatus = false;
                    }
                } catch (Exception e) {
                    LogHelper.logx(e);
                    retStatus = false;
                }

                Bundle ret = new Bundle();
                ret.putBoolean(KEY_RET, retStatus);
                return ret;
            }
        });

        fragment.setCallback(new WorkerFragment.Callback(){
            @Override
            public void onTaskFinished(Bundle result) {
                String msg;
                // getBoolean returns false when the key is absent, so a result Bundle without
                // KEY_RET shows the failure toast.
                boolean retStatus = result.getBoolean(KEY_RET);
                String backupPath = getBackupPath(ctx);
                if(retStatus){
                    msg = ctx.getResources().getString(R.string.msg_success_backupCompleted, backupPath);
                    MsgHelper.toastSlow(ctx, msg);
                } else {
                    MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
                }

            }

            @Override
            public void onProgress(int step) {}
        });

        // If start throws, the fragment is stopped and the same failure toast as a failed task is
        // shown.
        try {
            fragment.start(fm, TAG_BACKUP, null);
        } catch (Exception e) {
            fragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
        }

        return  fragment;
    }

    /**
     * Mirrors backup, but imports instead of exports and passes the expected table layout to the
     * database import.
     */
    public static WorkerFragment restore(final Context ctx, FragmentManager fm){
        WorkerFragment fragment = new WorkerFragment();
        fragment.enableProgressUi(true);
        fragment.setTask(new WorkerFragment.Task(){

            @Override
            public Bundle run(WorkerFragment.Worker worker, Bundle data) {

                boolean retStatus = false;
                LogHelper.log("AsyncTaskFragment : run ");
                try {
                    // One schema entry, for the gesture table with GestureDB's column list; it is
                    // the only table described to importDatabase.
                    BackupHelper.TableSchema[] tableSchemes = new BackupHelper.TableSchema[1];
                    tableSchemes[0]= new BackupHelper.TableSchema(GestureDB.TABLE_NAME,  GestureDB.getColumns());
                    App.getDbHelper().close();
                    // The preferences import runs only after the database import succeeds; if it
                    // then fails, the database has already been imported but the restore is still
                    // reported as failed.
                    if ( BackupHelper.importDatabase(ctx,
                            BACKUP_FOLDER,
                            DbHelper.DATABASE_NAME,
                            tableSchemes)
                            && BackupHelper.importSharedPreferences(ctx,
                            BACKUP_FOLDER,
                            App.getPrefNames()) ){
                        retStatus = true;
                    } else {
                        retStatus = false;
                    }
                } catch (Exception e) {
                    LogHelper.logx(e);
                    retStatus = false;
                }

               Bundle ret = new Bundle();
               ret.putBoolean(KEY_RET, retStatus);
               return ret;
            }
        });

        fragment.setCallback(new WorkerFragment.Callback(){
            @Override
            public void onTaskFinished(Bundle result) {
                boolean retStatus = result.getBoolean(KEY_RET);
                if(retStatus){
                    MsgHelper.toastSlow(ctx, R.string.msg_success_restoreCompleted);
                } else {
                    MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
                }
            }

            @Override
            public void onProgress(int step) {}
        });

        try {
            fragment.start(fm, TAG_RESTORE, null);
        } catch (Exception e) {
            fragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
        }

        return  fragment;
    }

}

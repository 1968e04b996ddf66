/*
 * Backup and restore routines share one folder rule, getBackupDir, so export, import and the check
 * methods all look in the same place. Exports write the database as a byte copy and each
 * preference file by Java serialization. Imports do not simply reverse them: the backup database
 * is opened beside the app's own and the listed tables are refilled row by row, so the app's
 * schema stays as it is. Callers can run the check methods first, since a missing file otherwise
 * shows up only as a logged failure and false.
 */
package com.privenex.taflib.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Exports the app's database and preference files to a folder of the app's storage directory
 * (StorageHelper.getStorageDir(AppHelper.getAppName(ctx))/folder) and imports them back. The
 * database is copied as a file; each preference file is saved as "name.prefs", a serialized map
 * of its values, and restored through the SharedPreferences API so the running app sees the new
 * values at once. Every method returns false and logs on failure.
 */
public class BackupHelper {
    public static String TAG = BackupHelper.class.getSimpleName();

    /**
     * Appended to each preference file's name; the import and check methods add the same suffix to
     * find the export.
     */
    private static String PREFS_EXTENSION = ".prefs";

    /**
     * A table and the columns to copy back from a backup.
     */
    public static class TableSchema {
        public String table;
        /**
         * Passed as the query's projection; null selects every column of the backup table.
         */
        public String[] columns;

        public TableSchema(String table, String[] columns) {
            this.table = table;
            this.columns = columns;
        }
    }

    private static File getBackupDir(Context ctx, String folder) {
        return new File(StorageHelper.getStorageDir(AppHelper.getAppName(ctx)), folder);
    }

    /**
     * Copies the database file into the backup folder. Close the database first.
     */
    public static boolean exportDatabase(Context ctx, String folder, String dbName) {
        try {
            File dir = getBackupDir(ctx, folder);
            // mkdirs returns false when the folder already exists, so its result is ignored and a
            // real failure appears as the copy throwing.
            dir.mkdirs();
            // Overwrites a file of the same name left by an earlier export.
            copyFile(ctx.getDatabasePath(dbName), new File(dir, dbName));
            return true;
        } catch (Exception e) {
            LogHelper.logx(TAG, "exportDatabase", e);
        }
        return false;
    }

    public static boolean exportSharedPreferences(Context ctx, String folder, String[] names) {
        try {
            File dir = getBackupDir(ctx, folder);
            dir.mkdirs();
            for (String name : names) {
                // getAll returns each key with its stored type, which putValue restores on import.
                Map<String, ?> values = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
                ObjectOutputStream out = new ObjectOutputStream(
                        new FileOutputStream(new File(dir, name + PREFS_EXTENSION)));
                try {
                    // Copied into a HashMap so the written object is a known serializable Map,
                    // which importSharedPreferences reads back.
                    out.writeObject(new HashMap<String, Object>(values));
                } finally {
                    // A failure on one file leaves the loop, so files listed after it are not
                    // written and the method returns false.
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            LogHelper.logx(TAG, "exportSharedPreferences", e);
        }
        return false;
    }

    /**
     * Replaces the rows of each listed table of the app's database with the backup's rows, copying
     * only the listed columns. All tables are replaced in one transaction, or none. Close the
     * database first.
     */
    public static boolean importDatabase(Context ctx, String folder, String dbName, TableSchema[] tables) {
        SQLiteDatabase src = null;
        SQLiteDatabase dst = null;
        try {
            File backup = new File(getBackupDir(ctx, folder), dbName);
            // Opened read-only, so the import never alters the backup file.
            src = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            dst = SQLiteDatabase.openDatabase(ctx.getDatabasePath(dbName).getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);

            // All deletes and inserts share this transaction; any exception skips
            // setTransactionSuccessful, and endTransaction then rolls everything back.
            dst.beginTransaction();
            try {
                for (TableSchema schema : tables) {
                    // Every row is removed, so rows absent from the backup are gone afterwards;
                    // columns not listed get their default values in the new rows.
                    dst.delete(schema.table, null, null);
                    Cursor cursor = src.query(schema.table, schema.columns, null, null, null, null, null);
                    try {
                        while (cursor.moveToNext()) {
                            // insertOrThrow turns a constraint conflict into an exception, which
                            // rolls back the whole import instead of skipping the row.
                            dst.insertOrThrow(schema.table, null, readRow(cursor));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                dst.setTransactionSuccessful();
            } finally {
                dst.endTransaction();
            }
            return true;
        } catch (Exception e) {
            LogHelper.logx(TAG, "importDatabase", e);
        } finally {
            // Both databases are closed on success and failure; the transaction has already ended
            // by then.
            if (src != null) src.close();
            if (dst != null) dst.close();
        }
        return false;
    }

    /**
     * Makes each preference file hold exactly the backed-up values. Keys that change are reported
     * to the file's listeners as usual.
     */
    public static boolean importSharedPreferences(Context ctx, String folder, String[] names) {
        try {
            File dir = getBackupDir(ctx, folder);
            boolean ok = true;
            for (String name : names) {
                Map<String, Object> values;
                ObjectInputStream in = new ObjectInputStream(
                        new FileInputStream(new File(dir, name + PREFS_EXTENSION)));
                try {
                    // A file that does not hold a Map throws here and the method returns false.
                    values = (Map<String, Object>) in.readObject();
                } finally {
                    in.close();
                }

                SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Keys are removed one by one rather than by clear(), so listeners get real keys.
                for (String key : prefs.getAll().keySet()) {
                    if (!values.containsKey(key)) {
                        editor.remove(key);
                    }
                }
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    putValue(editor, entry.getKey(), entry.getValue());
                }
                // Each file commits on its own, so earlier files stay restored when a later one
                // fails; ok records a commit that returned false without stopping the loop.
                ok &= editor.commit();
            }
            return ok;
        } catch (Exception e) {
            LogHelper.logx(TAG, "importSharedPreferences", e);
        }
        return false;
    }

    public static boolean checkImportDbExists(Context ctx, String folder, String dbName) {
        // Checks only that the file is present, not that it opens as a database.
        return new File(getBackupDir(ctx, folder), dbName).exists();
    }

    public static boolean checkImportPrefsExist(Context ctx, String folder, String[] names) {
        File dir = getBackupDir(ctx, folder);
        for (String name : names) {
            // Returns false at the first missing file; an empty names array gives true.
            if (!new File(dir, name + PREFS_EXTENSION).exists()) {
                return false;
            }
        }
        return true;
    }

    private static ContentValues readRow(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Each value is read by its SQLite storage type, so integers, reals, blobs and NULLs
            // are inserted unchanged rather than as text.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    // Text columns take this branch.
                    values.put(column, cursor.getString(i));
                    break;
            }
        }
        return values;
    }

    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        // These are the six types SharedPreferences can store, so a value exported through getAll
        // matches one branch.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
    }

    private static void copyFile(File from, File to) throws Exception {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // Loops until read returns -1 at the end of the file; each pass writes only the
                // bytes just read.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // The nested finally blocks close the output before the input, and close the input
                // even when opening the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

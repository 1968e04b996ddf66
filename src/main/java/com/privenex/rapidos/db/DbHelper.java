/*
 * Process-wide SQLiteOpenHelper for the "rapidos" database. On first construction it copies a
 * prebuilt database out of the assets if none exists. onCreate and onUpgrade do nothing, so the
 * tables come only from that copied file. It also keeps a list of change listeners: notifyChange
 * posts one runnable per listener onto a HandlerThread that the constructor starts, so listeners
 * run on that thread, after the caller has returned.
 */
package com.privenex.rapidos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.helpers.DBHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/**
 * 
 * DbHelper
 * singleton; change listeners are notified on a background thread
 * 
 */

public class DbHelper extends SQLiteOpenHelper {
    
    public static String TAG = DbHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "rapidos";
    /**
     * Raising this value would make SQLiteOpenHelper call onUpgrade, which does nothing here.
     */
    private static final int DATABASE_VERSION = 1;
    private Context mContext;
    
    private static DbHelper sInstance;
    private Handler mAsyncHandler;
    private  WeakArrayList mChangeListeners;
    private HandlerThread mAsyncThread;
    
    
   /**
    * synchronized, so concurrent first calls still create a single instance; only the first
    * caller's context is kept, and later contexts are ignored.
    */
   public static synchronized DbHelper i(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context);
        }
        return sInstance;
    }
    
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mChangeListeners = new WeakArrayList();
        mAsyncThread = new HandlerThread(TAG);
        // The thread must be started before getLooper is called below, or the Handler has no
        // looper to bind to.
        mAsyncThread.start();

        mAsyncHandler = new Handler(mAsyncThread.getLooper());

        // Runs before any get*Database call, so the copied file is in place when SQLiteOpenHelper
        // first opens it; otherwise it would create an empty version-1 database, and onCreate
        // would add no tables.
        createDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Copies the bundled database from assets when none exists yet
    public  void createDatabase() {
        

        try{
            boolean exist = DBHelper.checkDbExists(mContext, DATABASE_NAME);
            LogHelper.log("db exist " + exist);

            if(!exist) { 
                LogHelper.log("copyDataBaseFromAsset");
                // The asset is looked up as "rapidos.db", while the database file itself has no
                // extension.
                DBHelper.copyDataBaseFromAsset(mContext, null, DATABASE_NAME + ".db");
                
            }
            
        } catch (Exception e) {
            // Copy failures are only logged, so the constructor still succeeds.
            LogHelper.logx(e);
        }
    }



    public synchronized void notifyChange(){
        notifyChangeListeners();
    }

    public interface ChangeListener{
        void onDbChanged();
    }

    public void addChangeListener(ChangeListener listener){
         mChangeListeners.addUnique(listener);
    }

    /**
     * Each post goes to the same looper, so listeners run one after another in list order; a
     * listener that blocks delays the ones after it.
     */
    public void notifyChangeListeners(){
        for(final ChangeListener l : (Iterable<ChangeListener>) mChangeListeners){
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onDbChanged();
                }
            });
        }
    }
}

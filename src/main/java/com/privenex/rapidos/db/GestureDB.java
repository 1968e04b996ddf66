/*
 * Data access for the gesture table through App's DbHelper: it maps rows to GestureEntity and back
 * by column name. Each row has a weight that sets display order. add appends a row with the
 * current maximum weight plus one, and updateWeight shifts later rows to open a slot. add, update
 * and delete call notifyChange so listeners hear of the change; shiftWeights does not. There is
 * one instance, and its public methods are synchronized on it, so calls from different threads run
 * one at a time.
 */
package com.privenex.rapidos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.rapidos.App;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * GestureDB
 * access to the gesture table, synchronized calls
 * 
 */

public class GestureDB{
    public static final String TABLE_NAME = "gesture";
    
    public static String TAG = GestureDB.class.getSimpleName();
    private Context mContext;

   /**
    * Holder class: INSTANCE is built when Loader is first touched, and the JVM's class
    * initialisation keeps that to one object across threads.
    */
   private static class Loader {
      private static final GestureDB INSTANCE = new GestureDB();
   }
    
    /**
     * Each call overwrites the stored context with the one just passed.
     */
    public static GestureDB  i(Context c) {
       GestureDB db = Loader.INSTANCE;
       db.setContext(c);
       return db;
    }

    public void setContext(Context context){
        mContext = context;
    }

    /**
     * Same names and order that readCursor and getContentValues use; BackupUtil passes this list
     * as the table schema when it restores.
     */
    public static String[] getColumns(){
        return new String[] {"id"
                            ,"title"
                            ,"strokeGesture"
                            ,"actionId"
                            ,"actionParams"
                            ,"enabled"
                            ,"weight"};
    }
    
    /**
     * Weight becomes the current maximum plus one, so the new row sorts last in getAllWeighted;
     * for example, with a maximum of 4 it gets 5.
     */
    public synchronized  void add(GestureEntity entity) {
        try {
            int w = getMaxWeight();
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            entity.setWeight(w+1);
            // id is not in the ContentValues, so the database assigns it; insert returns the row
            // id, or -1 on error, and that value is narrowed to int and stored in the entity.
            long id = db.insert(TABLE_NAME, null, getContentValues(entity));
            entity.setId( (int)id);
            App.getDbHelper().notifyChange();
        }catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public synchronized GestureEntity getOne(int id){
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, 
        null, 
        "id" + "=?", 
        new String[] { String.valueOf(id) }, 
        null, 
        null, 
        null, 
        null);
        GestureEntity item = null;
        if (cursor.moveToFirst()) {
            item = new GestureEntity();
            readCursor(cursor, item);
        }
        cursor.close();
        
        return item;
    }

    /**
     * Sorted by weight, ascending.
     */
    public synchronized List getAllWeighted() {
        return getAll("weight", false);
    }
    public synchronized List getAll() {
       return getAll(null, false);
    }

    /**
     * orderBy is pasted straight into the SQL, so it must be a column name; for example ("weight",
     * true) builds "SELECT  * FROM gesture order by weight desc". A null orderBy adds no ORDER BY
     * clause, and the row order is then not fixed.
     */
    public synchronized List getAll(String orderBy, boolean descending) {
        List entityList = new ArrayList();
        
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();

        String orderByStat = "";
        if(orderBy!=null){
            orderByStat = " order by " + orderBy;
            orderByStat += " " + (descending? "desc" : "asc");
        }

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + orderByStat;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table yields an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                GestureEntity entity = new GestureEntity();
                readCursor( cursor, entity);
                entityList.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return entityList;
    }

    /**
     * Writes every mapped column of the row whose id matches entity's id; on an exception it only
     * logs and skips the notify.
     */
    public synchronized void update(GestureEntity entity){
        try {
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            db.update(TABLE_NAME, getContentValues(entity), "id" + " = ?",
            new String[] { String.valueOf(entity.getId()) });
            App.getDbHelper().notifyChange();
        }catch (Exception e) {
            LogHelper.logx(e);
        }
    }
    
    /**
     * Has no try/catch, unlike add and update, so database errors reach the caller.
     */
    public synchronized void delete(GestureEntity entity) {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete(TABLE_NAME, "id" + " = ?",
        new String[] { String.valueOf(entity.getId()) });
        App.getDbHelper().notifyChange();
    }

    /**
     * The id must exist; otherwise getOne returns null and setWeight throws after the shift has
     * already run. Example: with weights 1, 2, 3, moving the row at 3 to 2 first shifts every
     * weight >= 2 by +1, giving 1, 3, 4, and then sets the moved row to 2, giving 1, 3, 2.
     */
    public synchronized void updateWeight(int id, int newWeight){        
        GestureEntity entity = getOne(id);
        shiftWeights(newWeight, -1, 1);
        
        entity.setWeight(newWeight);
        update(entity);
    }

    // Adds shift to every weight within [weightGe, weightLe]; a negative bound is ignored
    public synchronized  GestureEntity  shiftWeights(int weightGe, int weightLe, int shift){
        String whereStat = "";
        List paramList = new ArrayList();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();

        // The shift goes first because its ? comes first in the statement; the lower and upper
        // bounds follow in that order. For example, (2, -1, 1) builds "update gesture set
        // weight=(?+weight) where weight>=?" with the args ["1", "2"]. With both bounds negative,
        // every row is shifted.
        paramList.add(""+ shift);
        if(weightGe>=0){
            whereStat += " where " + "weight" + ">=?";
            paramList.add("" + weightGe);
        }
        if(weightLe>=0){
            paramList.add("" + weightLe);
            if(!whereStat.isEmpty()){
                // With both bounds, the clause becomes "where weight>=? AND weight<=?".
                whereStat += " " + "AND" ;
            } else{
                whereStat += " where " ;
            }

            whereStat += " " + "weight" + "<=?";
        }
        String sql ="update "+TABLE_NAME+ " set " + "weight" + "=(?+" + "weight" + ")"
        +  whereStat;

        db.execSQL(sql, paramList.toArray(new String[0]));
        
        return null;
    }

    /**
     * Returns 0 if the query throws or yields no row.
     */
    private synchronized  int getMaxWeight(){
        int w = 0;
        try{
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            String sql = "SELECT MAX(" + "weight" + ") as maxWeight FROM " + TABLE_NAME;
    
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        w = c.getInt(0);
                    }
    
                } catch (Exception e) {
                    LogHelper.logx(e);
                } finally {
                    c.close();
                }            
            }
        }   catch (Exception e) {
            LogHelper.logx(e);
        }
        return w;
    }
    
    /**
     * Looks columns up by name, so the table's column order does not matter; enabled is stored as
     * an int and turned into a boolean.
     */
    private void readCursor(Cursor c, GestureEntity entity){
        entity.setId(c.getInt(c.getColumnIndex("id")));
        entity.setTitle(c.getString(c.getColumnIndex("title")));
        entity.setStrokeGesture(c.getString(c.getColumnIndex("strokeGesture")));
        entity.setActionId(c.getString(c.getColumnIndex("actionId")));
        entity.setActionParams(c.getString(c.getColumnIndex("actionParams")));
        entity.setEnabled( LangHelper.intToBool(c.getInt(c.getColumnIndex("enabled"))));
        entity.setWeight(c.getInt(c.getColumnIndex("weight")));
    }

    /**
     * id is left out, so insert lets the database assign it and update never rewrites the key.
     */
    private ContentValues getContentValues(GestureEntity entity){
        ContentValues cv = new ContentValues();
        cv.put("title", entity.getTitle());
        cv.put("strokeGesture", entity.getStrokeGesture());
        cv.put("actionId", entity.getActionId());
        cv.put("actionParams", entity.getActionParams());
        cv.put("enabled", LangHelper.boolToInt(entity.getEnabled()));
        cv.put("actionId",  entity.getActionId());
        cv.put("weight", entity.getWeight());
        return cv;
    }
}

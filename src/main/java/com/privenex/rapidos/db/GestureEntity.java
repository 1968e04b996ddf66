/*
 * Mutable holder for one gesture row, with a field for each column of the gesture table. A new
 * instance has id -1 until GestureDB.add stores the inserted row id. Its weight starts at Java's
 * default of 0, actionId starts null, and the other strings start empty. clone uses Object.clone
 * for a field-by-field copy; every field is a primitive or a String, so later setter calls on one
 * copy don't change the other.
 */
package com.privenex.rapidos.db;

import com.privenex.taflib.helpers.LogHelper;

public class GestureEntity implements Cloneable{

    public static String TAG = GestureEntity.class.getSimpleName();
    private int mId;
    private String mTitle;
    private String mStrokeGesture;
    private String mActionId;
    private String mActionParams;
    private boolean mEnabled;
    private int mWeight;
    
    public GestureEntity(){
        super();
        mId = -1;
        mTitle = "";
        mStrokeGesture = "";
        mActionId = null;
        mActionParams = "";
        mEnabled = false;        
    } 
    public void setId(int id){
        mId = id;
    }

    public int getId(){
        return mId;
    }
    public void setWeight(int w){
        mWeight = w;
    }

    
    public int getWeight(){
        return mWeight;
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public String getTitle(){
        return mTitle;
    }

    public void setStrokeGesture(String stroke){
        mStrokeGesture = stroke;
    }

    public String getStrokeGesture(){
        return mStrokeGesture;
    }

    public void setActionId(String actionId){
        mActionId = actionId;
    }

    public String getActionId(){
        return mActionId;
    }

    public void setActionParams(String actionParams){
        mActionParams = actionParams;
    }

    public String getActionParams(){
        return mActionParams;
    }

    public void setEnabled(boolean enabled){
        mEnabled = enabled;
    }

    public boolean getEnabled(){
        return mEnabled;
    }
    @Override
    public  GestureEntity clone() {
        GestureEntity m = null;
        try {
            // On failure the exception is logged and null is returned, so callers should check the
            // result.
            m = (GestureEntity)super.clone();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return m;
    }


}

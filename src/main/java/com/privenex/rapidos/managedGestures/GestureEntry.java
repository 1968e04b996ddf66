package com.privenex.rapidos.managedGestures;

import com.privenex.rapidos.App;
import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.gesture.GestureParser;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.tafEventControl.actions.Action;

/**
 * One row of the gesture list: the stored entity, its parsed gesture and its action.
 */
public class GestureEntry {
    public static String TAG = GestureEntry.class.getSimpleName();

    private GestureEntity mEntity;
    private StrokeGesture mStrokeGesture;
    private Action mAction;
    private boolean mSelected;

    /**
     * The gesture is parsed here, which the loader does off the main thread. A stored string that
     * cannot be read gives a null gesture.
     */
    public GestureEntry(GestureEntity entity) {
        mEntity = entity;
        mStrokeGesture = GestureParser.parseGesture(entity.getStrokeGesture());
        mSelected = false;
    }

    public GestureEntity getEntity() {
        return mEntity;
    }

    public StrokeGesture getStrokeGesture() {
        return mStrokeGesture;
    }

    /**
     * Built on first use with the entity's params. Null when the entity has no action.
     */
    public Action getAction() {
        if (mAction == null && mEntity.getActionId() != null) {
            mAction = App.getActionManager().getAction(mEntity.getActionId());
            if (mAction != null)
                mAction.paramsFromString(mEntity.getActionParams());
        }
        return mAction;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}

/*
 * Snapshot of gesture edit state held in public mutable fields: the mode, the enabled flag, the
 * gesture entity with an original entity beside it, the drawn stroke gesture and the chosen
 * action. Note that the constructor takes the original entity last, after the action.
 */
package com.privenex.rapidos.events;

import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.tafEventControl.actions.Action;

public class EditGestureSavedStateEvent {
    public int mode;
    public boolean enabled;
    public GestureEntity entity;
    public GestureEntity originalEntity;
    public StrokeGesture gesture;
    public Action action;

    public EditGestureSavedStateEvent(int _mode, boolean _enabled, GestureEntity gestureEntity,
                                      StrokeGesture strokeGesture, Action actionModel, GestureEntity _originalEntity) {
        mode = _mode;
        enabled = _enabled;
        entity = gestureEntity;
        gesture = strokeGesture;
        action = actionModel;
        originalEntity = _originalEntity;
    }
}

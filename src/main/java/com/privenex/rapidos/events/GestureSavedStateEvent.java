/*
 * Carries a gesture's mode, enabled flag, database entity, stroke gesture and action as public
 * fields. The constructor sets them all, and whoever receives the event reads them directly.
 */
package com.privenex.rapidos.events;

import com.privenex.rapidos.db.GestureEntity;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.tafEventControl.actions.Action;

public class GestureSavedStateEvent {
    public int mode;
    public boolean enabled;
    public GestureEntity entity;
    public StrokeGesture gesture;
    public Action action;

    public GestureSavedStateEvent(int mode, boolean enabled, GestureEntity entity,
                                  StrokeGesture gesture, Action action) {
        this.mode = mode;
        this.enabled = enabled;
        this.entity = entity;
        this.gesture = gesture;
        this.action = action;
    }
}

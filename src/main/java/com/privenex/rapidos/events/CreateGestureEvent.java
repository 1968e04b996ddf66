/*
 * Immutable value carrying a drawing mode, a gesture id and an optional earlier gesture, read back
 * only through getters. The no-argument form stands for a fresh creation: DrawGestureFragment's
 * create mode, id -1 and a null old gesture.
 */
package com.privenex.rapidos.events;

import com.privenex.rapidos.edit.DrawGestureFragment;
import com.privenex.rapidos.gesture.StrokeGesture;

public class CreateGestureEvent {
    private int mMode;
    private int mId;
    private StrokeGesture mOldGesture;

    public CreateGestureEvent(int mode, int Id, StrokeGesture oldGesture) {
        mMode = mode;
        mId = Id;
        mOldGesture = oldGesture;
    }

    public CreateGestureEvent() {
        mMode = DrawGestureFragment.MODE_CREATE;
        mId = -1;
        mOldGesture = null;
    }

    public StrokeGesture getOldGesture() {
        return mOldGesture;
    }

    public int getId() {
        return mId;
    }

    public int getMode() {
        return mMode;
    }

}

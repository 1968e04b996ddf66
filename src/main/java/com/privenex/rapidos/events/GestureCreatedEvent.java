/*
 * Immutable event pairing a gesture id with its StrokeGesture, both set once in the constructor
 * and read through getters.
 */
package com.privenex.rapidos.events;

import com.privenex.rapidos.gesture.StrokeGesture;

public class GestureCreatedEvent {
    private int mId;
    private StrokeGesture mStrokeGesture;
    public GestureCreatedEvent(int Id, StrokeGesture strokeGesture) {
        mId = Id;
        mStrokeGesture = strokeGesture;
    }

    public StrokeGesture getStrokeGesture() {
        return mStrokeGesture;
    }

    public int getId() {
        return mId;
    }
}

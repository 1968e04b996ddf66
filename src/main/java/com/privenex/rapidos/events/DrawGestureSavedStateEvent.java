/*
 * Carries no data, so only its type matters to whoever receives it.
 */
package com.privenex.rapidos.events;

public class DrawGestureSavedStateEvent {
    public DrawGestureSavedStateEvent() {
    }
}

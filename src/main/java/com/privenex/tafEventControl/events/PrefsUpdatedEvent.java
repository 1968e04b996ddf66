/*
 * Empty class; instances carry no data, only their type.
 */
package com.privenex.tafEventControl.events;

public class PrefsUpdatedEvent {
    public PrefsUpdatedEvent(){
    }
}

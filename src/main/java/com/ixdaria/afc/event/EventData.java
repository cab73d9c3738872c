package com.ixdaria.afc.event;

/**
 * An event with its source and one piece of data.
 */
public class EventData extends ListenerEvent {
    public EventData(Object source, Object data) {
        super(source, data);
    }
}

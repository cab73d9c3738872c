package com.ixdaria.afc.event;

/**
 * An event passed to listeners under the name these callers use; see ListenerEvent.
 */
public class EventInfo extends ListenerEvent {

    public EventInfo(Object source, Object data) {
        super(source, data);
    }
}

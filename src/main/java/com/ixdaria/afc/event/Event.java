package com.ixdaria.afc.event;

/**
 * An event with its source and one piece of data. It can be handed to native code as the
 * listener that code reports back to.
 */
public class Event extends ListenerEvent implements EventListener {
    public Event(Object source, Object data) {
        super(source, data);
    }
}

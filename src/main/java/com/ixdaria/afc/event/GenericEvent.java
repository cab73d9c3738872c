package com.ixdaria.afc.event;

/**
 * An event of a search with its source and the data it reports.
 */
public class GenericEvent extends ListenerEvent {
    public GenericEvent(Object source, Object data) {
        super(source, data);
    }
}

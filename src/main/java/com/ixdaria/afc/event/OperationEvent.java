package com.ixdaria.afc.event;

/**
 * An event with its source and one piece of data.
 */
public class OperationEvent extends ListenerEvent {
    public OperationEvent(Object source, Object data) {
        super(source, data);
    }
}

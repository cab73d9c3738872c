package com.ixdaria.afc.event;

import java.util.EventObject;

/**
 * An event passed to listeners, carrying the source that fired it and one piece of user data.
 */
public class ListenerEvent extends EventObject {
    private Object data;

    public ListenerEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    /**
     * @return the user data given when the event was made, null if none
     */
    public Object getData() {
        return data;
    }

    /**
     * The data as text; for an output line, the line.
     */
    public String toString() {
        return String.valueOf(data);
    }
}

package com.ixdaria.afc.event;

import java.util.EventObject;

/**
 * An event of the utility classes: its source and the object it tells about.
 */
public class UtilEventObject extends EventObject {
    private Object object;

    public UtilEventObject(Object source, Object object) {
        super(source);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Same as getObject.
     */
    public Object getValue() {
        return object;
    }

    /**
     * Same as getObject.
     */
    public Object getData() {
        return object;
    }
}

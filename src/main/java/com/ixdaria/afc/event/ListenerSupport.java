package com.ixdaria.afc.event;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the listeners of an event source. Subclasses fire while holding listenerLock, which
 * addListener and removeListener take too.
 */
public class ListenerSupport {
    protected final Object listenerLock = new Object();

    private final ArrayList listeners = new ArrayList();

    public void addListener(Object listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(Object listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    /** The listeners, to be read while holding listenerLock. */
    protected Collection getListeners() {
        return listeners;
    }
}

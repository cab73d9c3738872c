package com.ixdaria.afc.util;

/**
 * The event source of the utility classes under the name these callers use; see UtilEvent.
 */
public class ListenerRegistry extends UtilEvent {
    public void register(com.ixdaria.afc.event.UtilEventListener listener) {
        addListener(listener);
    }

    public void unregister(com.ixdaria.afc.event.UtilEventListener listener) {
        removeListener(listener);
    }
}

/*
 * Keeps listeners in insertion order and calls each one, as a JobListener, on start, stop and
 * pause notifications.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class ListenerList2 implements EventSource {
    private LinkedList listeners = new LinkedList();

    public final void notifyStart() {
        // Looping over a copy lets a listener be added during a notification without disturbing
        // the loop.
        Object snapshot[] = listeners.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            ((JobListener) snapshot[i]).onStart();
        }

    }

    public final void notifyStop() {
        Object snapshot[] = listeners.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            ((JobListener) snapshot[i]).onProgress();
        }
    }

    public final void notifyPause() {
        Object snapshot[] = listeners.toArray();
        for (int i = 0; i < snapshot.length; i++) {
            ((JobListener) snapshot[i]).onFinish();
        }
    }

    /**
     * Any EventListener is accepted, but each notify method casts to JobListener, so a listener of
     * another type throws ClassCastException at notification.
     */
    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }
}

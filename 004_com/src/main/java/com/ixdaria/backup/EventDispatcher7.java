/*
 * Keeps listeners in a LinkedList and delivers start and stop events by casting each to
 * EventListener2. addListener accepts any EventListener, but a fire call only succeeds if every
 * registered listener also implements EventListener2.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

/**
 * Simple event dispatcher that forwards start and stop
 * events to its registered listeners.
 */
public class EventDispatcher7 implements EventSource {
    private LinkedList listeners;

    public EventDispatcher7() {
        listeners = new LinkedList();
    }

    public final void fireStart(Object source) {
        ValueEvent event = new ValueEvent(this, source);
        // Dispatch iterates over a toArray snapshot, so listeners added or cleared during a
        // callback do not alter the current round.
        Object[] array = listeners.toArray();
        for (int i = 0; i < array.length; ++i) {
            ((EventListener2) array[i]).handleStart(event);
        }
    }

    public final void fireStop(Object source) {
        ValueEvent event = new ValueEvent(this, source);
        Object[] array = listeners.toArray();
        for (int i = 0; i < array.length; ++i) {
            ((EventListener2) array[i]).handleStop(event);
        }
    }

    public final void addListener(EventListener l) {
        listeners.add(l);
    }

    public final void removeAllListeners() {
        listeners.clear();
    }
}

package com.ixdaria.afc.event;

/**
 * Something that fires log messages to its listeners. The system and debug messages of a source
 * that has no own way for them go as info and error messages, and debug ones nowhere.
 */
public interface EventSource {
    void addListener(java.util.EventListener listener);

    void removeListener(java.util.EventListener listener);

    void fireInfoEvent(Object message);

    void fireWarnEvent(Object message);

    void fireErrorEvent(Object message);

    default void fireDebugEvent(Object message) {
    }

    default void fireSystemInfoEvent(Object message) {
        fireInfoEvent(message);
    }

    default void fireSystemErrorEvent(Object message) {
        fireErrorEvent(message);
    }
}

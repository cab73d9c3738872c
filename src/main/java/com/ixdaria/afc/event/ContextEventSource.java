package com.ixdaria.afc.event;

/**
 * A source that can tell which backup source an error belongs to.
 */
public interface ContextEventSource extends EventSource {
    void reportErrorEvent(Object message, String sourceId, String sourceName);
}

package com.ixdaria.afc.event;

/**
 * A source whose listeners take details beyond the message.
 */
public interface DetailedEventSource extends EventSource {
}

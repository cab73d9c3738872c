package com.ixdaria.afc.event;

/**
 * A source of info, warn and error events (see EventSource) under the name the utility event
 * classes use.
 */
public interface UtilEventSource extends EventSource {
}

package com.ixdaria.afc.event;

/**
 * A message with the tag of its kind, under the name these callers use; see MessageEvent.
 */
public class LogInfo extends MessageEvent {
    public LogInfo(String tag, Object message) {
        super(tag, message);
    }
}

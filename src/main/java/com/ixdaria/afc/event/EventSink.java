package com.ixdaria.afc.event;

/**
 * The handler a backup manager reports its messages to.
 */
public class EventSink extends EventHandler {
}

package com.ixdaria.afc.event;

/**
 * A listener of these events; what it is told depends on the source it is added to.
 */
public interface MonitorListener extends EventListener, IndexCleaner {
}

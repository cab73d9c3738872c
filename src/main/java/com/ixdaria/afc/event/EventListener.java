package com.ixdaria.afc.event;

/**
 * Marks a listener of the events of this package. What a listener is told depends on the source
 * it is added to.
 */
public interface EventListener extends java.util.EventListener {
}

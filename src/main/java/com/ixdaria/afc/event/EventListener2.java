package com.ixdaria.afc.event;

/**
 * A listener of the second kind of event sources; it is an EventListener too.
 */
public interface EventListener2 extends EventListener {
}

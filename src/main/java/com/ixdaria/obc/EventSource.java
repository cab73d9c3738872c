package com.ixdaria.obc;

/**
 * Marks the classes that keep listeners and fire events to them.
 */
public interface EventSource extends Marker3
{
}

package com.ixdaria.backup;

/**
 * Marks a class that fires backup events (see EventDispatcher2) to its listeners.
 */
public interface EventSource2
{
}

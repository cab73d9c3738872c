package com.ixdaria.backup;

/**
 * Marks a class that keeps listeners and fires events to them. Each source has its own methods
 * to register listeners and to fire.
 */
public interface EventSource
{
}

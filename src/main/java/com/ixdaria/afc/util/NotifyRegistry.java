package com.ixdaria.afc.util;

/**
 * The event source of the utility classes under the name these callers use; see ListenerRegistry.
 */
public class NotifyRegistry extends ListenerRegistry {
}

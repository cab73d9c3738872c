package com.ixdaria.afc.event;

/**
 * The events of a backup set's file system that holds the set's lock while it is open.
 */
public class LockClient extends EventDispatcher {
}

package com.ixdaria.afc.event;

/**
 * The messages of a backup job, fired to its listeners; see EventHandler.
 */
public class JobEvent extends EventHandler {
}

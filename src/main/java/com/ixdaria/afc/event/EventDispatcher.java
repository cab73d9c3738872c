package com.ixdaria.afc.event;

/**
 * The events of a task (a backup set's index, a delete, a mail backup) handed to its listeners.
 */
public class EventDispatcher extends EventHandler {
}

package com.ixdaria.afc.event;

/**
 * Base of the listeners of a backup set's events; they take the events they define a method for.
 */
public class BackupSetEventAdapter implements EventListener {
}

package com.ixdaria.afc.event;

/**
 * An EventHandler whose info messages can name the backup set they belong to.
 */
public class ExtendedEventHandler extends EventHandler {
    /**
     * Fires the message as an info message, prefixed with the backup set's name and id.
     */
    public void fireInfoEvent(Object message, String backupSetName, String backupSetId) {
        fireInfoEvent("[" + backupSetName + " (" + backupSetId + ")] " + message);
    }

    /**
     * Fires the message as a system info message, prefixed with the backup set's name and id.
     */
    public void fireSystemInfoEvent(Object message, String backupSetName, String backupSetId) {
        fireSystemInfoEvent("[" + backupSetName + " (" + backupSetId + ")] " + message);
    }
}

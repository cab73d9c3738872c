package com.ixdaria.backup;

/**
 * An abstract adapter class with an empty handler for
 * backup set events.
 */
public abstract class AbstractEventAdapter implements StateListener {

    /**
     * Empty so subclasses override only the events they need.
     */
    public void onEvent(BackupSet backupSet){
    }

}

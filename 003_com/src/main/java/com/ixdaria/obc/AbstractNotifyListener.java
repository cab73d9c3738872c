package com.ixdaria.obc;

/**
 * <p>
 * Abstract class providing the default implementation for the <code>FileEventListener2</code>
 * interface.
 * </p>
 */
public abstract class AbstractNotifyListener implements FileEventListener2 {
   /**
    * Does nothing by default.
    * 
    * @param notifySet The backup set of the event.
    */
   public void onEvent(BackupSet notifySet) {}
}

/*
 * Empty callbacks; onOpen and onFailure are final, so only onClose can be overridden.
 */
package com.ixdaria.obc;

public abstract class AbstractListener implements ActionListenerCallbacks {

  public final void onOpen() {
  }
  
  public void onClose() {
  }

  public final void onFailure() {
  }
}

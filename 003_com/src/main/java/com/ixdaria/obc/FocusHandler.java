/*
 * Focus listener that forwards focus gained and focus lost events to the OracleLoginPanel's
 * password focus handlers.
 */
package com.ixdaria.obc;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler
  extends FocusAdapter
{
  private final OracleLoginPanel owner;
  
  FocusHandler(OracleLoginPanel owner)
  {
    this.owner = owner;
  }
  
  public final void focusGained(FocusEvent e)
  {
    this.owner.onPasswordFocusGained(e);
  }
  
  public final void focusLost(FocusEvent e)
  {
    this.owner.onPasswordFocusLost(e);
  }
}

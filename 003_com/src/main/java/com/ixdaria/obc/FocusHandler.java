package com.ixdaria.obc;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Passes both focus gain and loss to the login panel's password focus handlers.
 */
class FocusHandler
  extends FocusAdapter
{
  private final OracleLoginPanel owner;
  
  FocusHandler(OracleLoginPanel paramOracleLoginPanel)
  {
    this.owner = paramOracleLoginPanel;
  }
  
  public final void focusGained(FocusEvent paramFocusEvent)
  {
    this.owner.onPasswordFocusGained(paramFocusEvent);
  }
  
  public final void focusLost(FocusEvent paramFocusEvent)
  {
    this.owner.onPasswordFocusLost(paramFocusEvent);
  }
}

package com.ixdaria.obc;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Passes the focus changes of a StyledPasswordField to its onFocusGained and onFocusLost.
 */
class FocusChangeListener
  implements FocusListener
{
  private final StyledPasswordField owner;

  FocusChangeListener(StyledPasswordField owner)
  {
    this.owner = owner;
  }

  public final void focusGained(FocusEvent fe)
  {
    owner.onFocusGained(fe);
  }

  public final void focusLost(FocusEvent fe)
  {
    owner.onFocusLost(fe);
  }
}

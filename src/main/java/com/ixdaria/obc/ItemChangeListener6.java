package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards the no-encryption choice of an <code>EncryptionPanel</code> to the panel.
 */
class ItemChangeListener6 implements ItemListener
{
  private final EncryptionPanel target;

  ItemChangeListener6(EncryptionPanel target)
  {
    this.target = target;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    EncryptionPanel.handleCustomToggled(target, event);
  }
}

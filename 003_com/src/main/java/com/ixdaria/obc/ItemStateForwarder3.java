/*
 * Passes each item state change, with its EncryptionPanel, to that panel's static
 * handleDefaultToggled method without filtering.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards item state changes to an <code>EncryptionPanel</code>.
 */
class ItemStateForwarder3 implements ItemListener
{
  private final EncryptionPanel target;

  ItemStateForwarder3(EncryptionPanel target)
  {
    this.target = target;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    EncryptionPanel.handleDefaultToggled(target, event);
  }
}

/*
 * Forwards each item-state change to EncryptionPanel.handleCheckChanged together with the owning
 * panel.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener5
  implements ItemListener
{
  private final EncryptionPanel owner;

  ItemChangeListener5(EncryptionPanel owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    EncryptionPanel.handleCheckChanged(this.owner, e);
  }
}

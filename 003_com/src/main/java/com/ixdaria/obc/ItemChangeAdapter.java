/*
 * Passes every item state change of the watched control to EncryptionPanel2.doNotEncryptToggled
 * together with the owning panel.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeAdapter implements ItemListener
{
  private final EncryptionPanel2 owner;

  ItemChangeAdapter(EncryptionPanel2 panel)
  {
    owner = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    EncryptionPanel2.doNotEncryptToggled(owner, e);
  }
}

package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener5
  implements ItemListener
{
  private final EncryptionPanel owner;

  ItemChangeListener5(EncryptionPanel paramEncryptionPanel)
  {
    this.owner = paramEncryptionPanel;
  }

  public final void itemStateChanged(ItemEvent paramItemEvent)
  {
    EncryptionPanel.handleCheckChanged(this.owner, paramItemEvent);
  }
}

package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeAdapter implements ItemListener
{
  private final EncryptionPanel2 owner;

  ItemChangeAdapter(EncryptionPanel2 paramEncryptionPanel2)
  {
    owner = paramEncryptionPanel2;
  }

  public final void itemStateChanged(ItemEvent parmItemEvent)
  {
    EncryptionPanel2.doNotEncryptToggled(owner, parmItemEvent);
  }
}

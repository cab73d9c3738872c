/*
 * Forwards every item state change to SettingsPanel.handleItemStateChanged, passing the owning
 * panel and the event unchanged.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener2 implements ItemListener
{
  private final SettingsPanel owner;

  ItemChangeListener2(SettingsPanel owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    SettingsPanel.handleItemStateChanged(owner, e);
  }
}

/*
 * Forwards each item-state change to DatabaseSettingsPanel.handleItemEvent together with the
 * owning panel.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionItemListener4
  implements ItemListener
{
  private final DatabaseSettingsPanel owner;

  SelectionItemListener4(DatabaseSettingsPanel paramDatabaseSettingsPanel)
  {
    this.owner = paramDatabaseSettingsPanel;
  }

  public final void itemStateChanged(ItemEvent paramItemEvent)
  {
    DatabaseSettingsPanel.handleItemEvent(this.owner, paramItemEvent);
  }
}

/*
 * Passes item state changes to SelectionPanel.onSelectionChanged, but only while the owner's
 * listening flag is set; changes that happen while the flag is clear are ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener7
  implements ItemListener
{
  private final SelectionPanel owner;
  
  ItemChangeListener7(SelectionPanel owner)
  {
    this.owner = owner;
  }
  
  public final void itemStateChanged(ItemEvent event)
  {
    if (!this.owner.listening) {
      return;
    }
    SelectionPanel.onSelectionChanged(this.owner, event);
  }
}

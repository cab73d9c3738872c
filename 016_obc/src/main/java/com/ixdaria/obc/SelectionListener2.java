/*
 * Passes item events to the holder's onSelection only for selections, not deselections, and only
 * while the holder's active flag is true.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener2
    implements
    ItemListener {

  private final SelectionHolder holder;

  SelectionListener2(SelectionHolder holder) {
    this.holder = holder;
  }

  public final void itemStateChanged(ItemEvent ev) {
    if (ev.getStateChange() == ItemEvent.SELECTED && this.holder.active) {
      this.holder.onSelection(ev);
    }
  }
}

/*
 * Relays item selections to an OverviewDialog. Once the dialog's initialized flag is true, each
 * selection applies the dialog's selection and then refreshes its view, in that order.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckStateListener2
  implements ItemListener
{
  private final OverviewDialog owner;

  CheckStateListener2(OverviewDialog owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    // Deselection, and any event before initialized is set, are ignored.
    if ((event.getStateChange() == ItemEvent.SELECTED) && (this.owner.initialized))
    {
      this.owner.applySelection();
      this.owner.refreshView();
    }
  }
}

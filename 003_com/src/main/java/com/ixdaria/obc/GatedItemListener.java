package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards item state changes to the owning <code>FilterListPanel</code> while its flag is set.
 */
class GatedItemListener implements ItemListener
{
  private final FilterListPanel owner;

  GatedItemListener(FilterListPanel owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    // Events are forwarded only while owner.ignoreEvents is true; at any other time they are
    // dropped.
    if ( this.owner.ignoreEvents )
    {
      FilterListPanel.dispatchItemChanged(this.owner, event);
    }
  }
}

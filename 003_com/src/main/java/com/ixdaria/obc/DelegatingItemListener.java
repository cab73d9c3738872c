/*
 * Passes each item state change, with its panel, to the static SelectionPanel.onItemStateChanged
 * handler.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DelegatingItemListener
  implements ItemListener
{
  private final SelectionPanel panel;
  
  DelegatingItemListener(SelectionPanel panel)
  {
    this.panel = panel;
  }
  
  public final void itemStateChanged(ItemEvent e)
  {
    SelectionPanel.onItemStateChanged(panel, e);
  }
}

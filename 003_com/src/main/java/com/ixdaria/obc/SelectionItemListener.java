package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * *******************************************************************
 * * ** INTERNAL CLASS ONLY ***
 * *******************************************************************
 */
class SelectionItemListener implements ItemListener
{
  private final FilterPanel panel;

  SelectionItemListener(FilterPanel panel)
  {
    this.panel = panel;
  }

  // passes the selected state of the item on to the panel
  final public void itemStateChanged(ItemEvent e)
  {
    // Any change other than SELECTED, such as DESELECTED, clears the panel's selection state.
    if (e.getStateChange() == e.SELECTED)
    {
      FilterPanel.accessSetRegexEnabled(panel, true);
    }
    else
    {
      FilterPanel.accessSetRegexEnabled(panel, false);
    }
  }
}

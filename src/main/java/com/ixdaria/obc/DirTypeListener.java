package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Keeps one of a <code>FilterPanel</code>'s apply-to boxes checked: unchecking the folder box
 * checks the file box, as the file box's listener does the other way.
 */
class DirTypeListener implements ItemListener
{
  private final FilterPanel owner;

  DirTypeListener(FilterPanel panel)
  {
    owner = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() == ItemEvent.DESELECTED)
    {
      FilterPanel.accessSelectFileTypeRadio(owner);
    }
  }
}

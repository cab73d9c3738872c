/*
 * Item listener that calls FormField.onItemSelected on the panel each time a checkbox becomes
 * selected.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxSelectListener
  implements ItemListener
{
  private final FormField panel;
  
  CheckBoxSelectListener(FormField panel)
  {
    this.panel = panel;
  }
  
  public final void itemStateChanged(ItemEvent e)
  {
    // Deselection does nothing here.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      this.panel.onItemSelected();
    }
  }
}

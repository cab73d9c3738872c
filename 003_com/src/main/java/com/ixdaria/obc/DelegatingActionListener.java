/*
 * Forwards an action event to its panel by applying the panel's current selector selection.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener
  implements ActionListener
{
  private final BasePanel panel;
  
  DelegatingActionListener(BasePanel panel)
  {
    this.panel = panel;
  }
  
  public final void actionPerformed(ActionEvent e)
  {
    panel.applySelection(panel.selector.getSelection());
  }
}

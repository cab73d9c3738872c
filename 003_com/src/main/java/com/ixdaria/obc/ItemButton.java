/*
 * Icon button whose mouse handling asks the restore panel to change to the step already held in
 * that panel's step field.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ItemButton extends IconButton3
{
  private final RestorePanel panel;
  
  ItemButton(RestorePanel panel, String text, Icon icon)
  {
    super(text, icon);
    this.panel = panel;
  }
  
  public final void handleMouse(MouseEvent e)
  {
    panel.changeStep(panel.step);
  }
}

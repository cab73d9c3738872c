/*
 * Clickable icon label whose mouse handling asks the owning BaseDialog to show its status.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ShowStatusLabel extends IconButton3
{
  private final BaseDialog owner;

  ShowStatusLabel(BaseDialog owner, String label, Icon icon)
  {
    super(label, icon);
    this.owner = owner;
  }

  /**
   * Any mouse event passed here calls showStatus; the event is not inspected.
   */
  public final void handleMouse(MouseEvent event)
  {
    this.owner.showStatus();
  }
}

/*
 * Clickable icon label whose mouse handling opens the owning UserProfilePanel's contact dialog.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ShowLogLabel extends IconButton3
{
  private final UserProfilePanel owner;

  ShowLogLabel(UserProfilePanel owner, String label, Icon icon)
  {
    super(label, icon);
    this.owner = owner;
  }

  /**
   * Any mouse event passed here opens the dialog; the event is not inspected.
   */
  public final void handleMouse(MouseEvent event)
  {
    this.owner.showContactDialog();
  }
}

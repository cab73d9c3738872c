/*
 * An IconButton3 that passes its mouse handling on to the owning dialog's onItemClicked.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickableItem extends IconButton3
{
  ClickableItem(BaseDialog dialog, String text, Icon icon)
  {
    super(text, icon);
    this.dialog = dialog;
  }

  public final void handleMouse(MouseEvent event)
  {
    // Every event reaching this method fires the callback; the event itself is never inspected.
    dialog.onItemClicked();
  }

  private final BaseDialog dialog;
}

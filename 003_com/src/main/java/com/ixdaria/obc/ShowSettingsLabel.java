/*
 * Clickable icon label whose mouse handling stops the owning SearchPanel's search.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ShowSettingsLabel extends IconButton3
{
  private final SearchPanel owner;

  ShowSettingsLabel(SearchPanel owner, String label, Icon icon)
  {
    super(label, icon);
    this.owner = owner;
  }

  /**
   * Any mouse event passed here calls stopSearch; the event is not inspected.
   */
  public final void handleMouse(MouseEvent event)
  {
    this.owner.stopSearch();
  }
}

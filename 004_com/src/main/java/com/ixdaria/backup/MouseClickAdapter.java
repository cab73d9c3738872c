/*
 * Forwards each mouse click to VolumeTablePanel.dispatchColumnClick with the owning panel; other
 * mouse events keep MouseAdapter's empty handlers.
 */
package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickAdapter extends MouseAdapter
{
  private final VolumeTablePanel owner;

  MouseClickAdapter(VolumeTablePanel owner)
  {
    this.owner = owner;
  }

  public final void mouseClicked(MouseEvent e)
  {
    VolumeTablePanel.dispatchColumnClick(owner, e);
  }
}

/*
 * Icon button whose mouse handling passes its owning PathPanel to PathPanel.onChangeClicked and
 * ignores the event's details.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionIconButton extends IconButton3 {
  private final PathPanel owner;

  ActionIconButton(PathPanel owner, String tooltip, Icon icon) {
    super(tooltip, icon);
    this.owner = owner;
  }

  public final void handleMouse(MouseEvent e) {
    PathPanel.onChangeClicked(owner);
  }
}

/*
 * An icon-and-text item that, on any mouse event it handles, calls PathChangePanel.triggerChange
 * with the panel it was created for.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class LinkItemButton extends AbstractIconTextPanel {

  LinkItemButton(PathChangePanel panel, String name, Icon icon) {
    super(name, icon);
    this.parent = panel;
  }

  private final PathChangePanel parent;

  @Override
  public final void handleMouse(MouseEvent e) {
    PathChangePanel.triggerChange(parent);
  }

}

/*
 * Label whose mouse handler, on any mouse event it receives, asks the owning action panel to show
 * its schedule panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionLabel
  extends BaseLabel {
  private final ActionPanel owner;

  ActionLabel(ActionPanel owner, String label, Icon icon) {
    super(label, icon);
    this.owner = owner;
  }

  public final void handleMouse(MouseEvent e) {
    owner.showSchedulePanel();
  }
}

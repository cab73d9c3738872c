/*
 * Clickable label for the about dialog; it forwards clicks to the dialog and keeps its preferred
 * width but fixes its preferred height at 19 pixels.
 */
package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

class FixedHeightLabel
  extends ActionButton {
  private final AboutDialog owner;

  FixedHeightLabel(AboutDialog owner, String label, Icon icon) {
    super(label, icon);
    this.owner = owner;
  }

  public final void onClick(MouseEvent e) {
    owner.onLabelClicked();
  }

  public final Dimension getPreferredSize() {
    return new Dimension(super.getPreferredSize().width, 19);
  }
}

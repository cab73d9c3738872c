/*
 * Empty border that also draws a one-pixel rectangle in the owning dialog's borderColor around its
 * outer edge.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class FieldBorder extends EmptyBorder {

  private final TrialRegistrationDialog owner;

  FieldBorder(TrialRegistrationDialog owner, int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
    this.owner = owner;
  }

  /**
   * borderColor is read on each paint, so changing it on the dialog shows on the next repaint.
   * drawRect covers width+1 by height+1 pixels, so width-1 and height-1 keep the line inside the
   * border.
   */
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color oldColor = g.getColor();

    g.setColor(owner.borderColor);
    g.translate(x, y);
    g.drawRect(0, 0, width - 1, height - 1);
    g.translate(-x, -y);

    g.setColor(oldColor);
  }
}

/*
 * Empty border that also draws a one-pixel outline in the owning scroll pane's borderColor, read
 * on every paint so a changed color shows on repaint.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColorFrameBorder extends EmptyBorder {
  private final StyledScrollPane owner;

  ColorFrameBorder(StyledScrollPane owner, int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
    this.owner = owner;
  }

  public final void paintBorder(
      Component comp, Graphics g, int x, int y, int width, int height) {
    Color pcolor = g.getColor();
    g.setColor(owner.borderColor);

    g.translate(x, y);

    // Drawing to width - 1 and height - 1 keeps the right and bottom edges inside the painted
    // area.
    g.drawRect(0, 0, width - 1, height - 1);

    g.translate(-x, -y);
    g.setColor(pcolor);
  }
}

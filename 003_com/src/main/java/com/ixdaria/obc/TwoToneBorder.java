/*
 * Paints the owning HeaderBarPanel's edge: a bottom line in its borderColor below a rectangle in
 * its backgroundColor.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class TwoToneBorder extends EmptyBorder
{
  private final HeaderBarPanel owner;

  TwoToneBorder(HeaderBarPanel owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.owner = owner;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color color = g.getColor();

    g.translate(x, y);

    g.setColor(((HeaderBarPanel)this.owner).borderColor);
    // The rectangle stops one row short so both colors show; e.g. height 20 puts the line at y 19
    // and the rectangle's bottom edge at y 18.
    g.drawLine(0, height - 1, width - 1, height - 1);
    g.setColor(((HeaderBarPanel)this.owner).backgroundColor);
    g.drawRect(0, 0, width - 1, height - 2);

    // Origin and color are restored so later painting is unaffected.
    g.translate(-x, -y);
    g.setColor(color);
  }
}

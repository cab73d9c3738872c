/*
 * Paints a one-pixel outline in the owning MessageDialog's borderColor along the outer edge of the
 * space the EmptyBorder insets reserve.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class OutlineBorder2 extends EmptyBorder
{
  private final MessageDialog owner;

  OutlineBorder2(MessageDialog owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.owner = owner;
  }

  /**
   * The origin and color are restored before returning; e.g. width 100 and height 30 draw a
   * rectangle from (0,0) to (99,29).
   */
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color color = g.getColor();

    g.translate(x, y);

    g.setColor(((MessageDialog)this.owner).borderColor);
    g.drawRect(0, 0, width - 1, height - 1);

    g.translate(-x, -y);
    g.setColor(color);
  }
}

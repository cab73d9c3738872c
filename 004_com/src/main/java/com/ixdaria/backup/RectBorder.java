/*
 * An empty border with the given insets that also draws a one-pixel rectangle in the owner's
 * borderColor around the area it is given.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class RectBorder extends EmptyBorder
{
  private final BorderOwner owner;

  RectBorder(BorderOwner owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);

    this.owner = owner;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color old = g.getColor();

    g.setColor(owner.borderColor);
    g.translate(x, y);
    // drawRect covers width+1 pixels, so width-1 keeps the outline inside: for a width of 100 it
    // spans columns 0 to 99.
    g.drawRect(0, 0, width - 1, height - 1);
    // The translation and the color are undone so later painting on the same Graphics is
    // unaffected.
    g.translate(-x, -y);

    g.setColor(old);
  }
}

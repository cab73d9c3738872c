/*
 * Draws a one-pixel outline inside an empty border's insets. The colour comes from the owning
 * TextField: its border colour while enabled, its disabled border colour otherwise.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColoredLineBorder
  extends EmptyBorder
{
  private final TextField owner;

  ColoredLineBorder(TextField owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);

    this.owner = owner;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color oldColor = g.getColor();

    if (owner.isEnabled())
      g.setColor(owner.borderColor);
    else
      g.setColor(owner.disabledBorderColor);

    // Each edge stops one pixel short of both ends, so the four corner pixels stay unpainted and
    // the outline reads as slightly rounded.
    g.drawLine(x+1, y, x+width-2, y);
    g.drawLine(x, y+1, x, y+height-2);
    g.drawLine(x+1, y+height-1, x+width-2, y+height-1);
    g.drawLine(x+width-1, y+1, x+width-1, y+height-2);
    // Restores the caller's colour so later painting on the same Graphics is unaffected.
    g.setColor(oldColor);
  }
}

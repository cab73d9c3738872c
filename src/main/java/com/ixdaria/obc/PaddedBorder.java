package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The padding of a StyledPasswordField with its one pixel outline, drawn like ColoredLineBorder:
 * borderColor while enabled, the lighter hoverBorderColor while disabled, corners left open.
 */
class PaddedBorder
  extends EmptyBorder
{
  private final StyledPasswordField owner;

  PaddedBorder(StyledPasswordField owner, int top, int left, int bottom, int right)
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
      g.setColor(owner.hoverBorderColor);

    g.drawLine(x+1, y, x+width-2, y);
    g.drawLine(x, y+1, x, y+height-2);
    g.drawLine(x+1, y+height-1, x+width-2, y+height-1);
    g.drawLine(x+width-1, y+1, x+width-1, y+height-2);
    g.setColor(oldColor);
  }
}

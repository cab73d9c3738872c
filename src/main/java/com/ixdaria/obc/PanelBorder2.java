package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The outer border of a HeaderBarPanel: a one pixel rectangle in the panel's borderColor, drawn
 * like PanelBorder.
 */
class PanelBorder2 extends EmptyBorder
{
  private final HeaderBarPanel owner;

  PanelBorder2(HeaderBarPanel owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.owner = owner;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color oldColor = g.getColor();
    g.setColor(owner.borderColor);

    g.translate(x, y);
    g.drawRect(0, 0, width - 1, height - 1);
    g.translate(-x, -y);

    g.setColor(oldColor);
  }
}

/*
 * Empty border with a 9-pixel bottom inset, into which it draws a one-pixel horizontal line in the
 * owning CheckGroup's lineColor.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder3
  extends EmptyBorder
{
  private final CheckGroup owner;
  
  public BottomLineBorder3(CheckGroup owner)
  {
    super(0, 0, 9, 0);
    this.owner = owner;
  }
  
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color oldColor = g.getColor();
    
    g.setColor(this.owner.lineColor);
    g.translate(x, y);
    // The line sits 5 pixels above the bottom edge; for example, a height of 30 draws at y 25
    // across the full width.
    g.drawLine(0, height - 5, width - 1, height - 5);
    g.translate(-x, -y);
    // Restores the caller's colour so that later painting is unaffected.
    g.setColor(oldColor);
  }
}

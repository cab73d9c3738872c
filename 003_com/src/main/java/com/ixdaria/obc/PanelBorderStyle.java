/*
 * An empty border that keeps the given insets but paints a one-pixel rectangle around the
 * component's outer edge, in the highlight colour of the given window.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * This class defines the border style for a jPanel
 */
class PanelBorderStyle extends EmptyBorder
{
  private final BackupHomeWindow style;

  PanelBorderStyle(BackupHomeWindow style, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.style = style;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color color = g.getColor();   
    
    g.setColor(style.highlightColor);    
    g.translate(x, y);
    g.drawRect(0, 0, width - 1, height - 1);
    // Undoing the translation and restoring the colour leave the Graphics as the caller passed it.
    g.translate(-x, -y);
    
    g.setColor(color);
  }
}

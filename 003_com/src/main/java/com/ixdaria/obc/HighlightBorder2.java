/*
 * Empty border that draws a one-pixel outline in the renderer's highlight color, but only while
 * the renderer is marked highlighted.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class HighlightBorder2
  extends EmptyBorder
{
  private final FileTreeCellRenderer2 renderer;
  
  HighlightBorder2(FileTreeCellRenderer2 renderer, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.renderer = renderer;
  }
  
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    if (!renderer.highlighted) {
      return;
    }
    if ((c instanceof JLabel))
    {
      JLabel label = (JLabel)c;
      FontMetrics fm = g.getFontMetrics(c.getFont());
      int textWidth = fm.stringWidth(label.getText());
      int totalWidth = left + right + textWidth;
      // For a label the outline is narrowed to the text width plus the left and right insets, e.g.
      // 40-pixel text with insets 2 and 2 in a 100-pixel cell gives width 44.
      width = totalWidth < width ? totalWidth : width;
    }
    Color oldColor = g.getColor();
    g.translate(x, y);
    g.setColor(renderer.highlightColor);
    
    // Each line stops one pixel short of both ends, so the corner pixels stay unpainted.
    g.drawLine(1, 0, width - 2, 0);
    g.drawLine(0, 1, 0, height - 2);
    
    g.drawLine(1, height - 1, width - 2, height - 1);
    g.drawLine(width - 1, 1, width - 1, height - 2);
    
    g.translate(-x, -y);
    g.setColor(oldColor);
  }
}

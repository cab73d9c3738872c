/*
 * Empty border that draws a one-pixel outline in the progress bar's borderColor, leaving the four
 * corner pixels unpainted so the frame looks slightly rounded.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class HighlightBorder3 extends EmptyBorder
{
  private final StyledProgressBar progressBar;
  
  HighlightBorder3(StyledProgressBar progressBar, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);
    this.progressBar = progressBar;
  }
  
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    // Saved so it can be restored after drawing, leaving the shared Graphics color as the caller
    // had it.
    Color color0 = g.getColor();
    g.setColor(progressBar.borderColor);
    
    //top
    g.drawLine(x + 1, y, x+width-2, y);
    //left
    g.drawLine(x, y+1, x, y+height-2);
    //bottom
    g.drawLine(x+1, y+height-1, x+width-2, y+height-1);
    //right
    g.drawLine(x+width-1, y+1, x+width-1, y+height-2);

    g.setColor(color0);
  }
}

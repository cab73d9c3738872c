/*
 * An empty border with the given insets that also draws a one-pixel line along its bottom edge, in
 * the line color of its LinePanel.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder extends EmptyBorder
{
   private final LinePanel colorHolder;
	
	BottomLineBorder(LinePanel ch, int top, int left, int bottom, int right)
   {
	   super(top, left, bottom, right);
	   
	   colorHolder = ch;
   }
   
   public final void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h)
   {
       // paint the bottom line
      
       Color old = graphics.getColor();
      
       graphics.translate(x, y);
       // The color is read from the panel at every paint, so a changed lineColor shows on the next
       // repaint.
       graphics.setColor(colorHolder.lineColor);
       graphics.drawLine(0, h - 1, w - 1, h - 1);
       graphics.translate(-x, -y);
       graphics.setColor(old);

   }

}

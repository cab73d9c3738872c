/*
 * An empty-inset border that draws a one-pixel rectangle in the owner panel's borderColor, read
 * again on every paint.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class OutlineBorder extends EmptyBorder
{
 private final BorderedPanel owner;

 OutlineBorder(BorderedPanel inPanel, int inTop, int inLeft, int inBottom, int inRight)
 {
  super(inTop, inLeft, inBottom, inRight);
  owner = inPanel;
 }

 public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height)
 {
  Color color = graphics.getColor();
  graphics.setColor(owner.borderColor);
  // Drawing is shifted to the border's origin, and width-1 and height-1 keep the right and bottom
  // edges inside it. The translation and color are restored afterwards so later painting is
  // unaffected.
  graphics.translate(x,y);
  graphics.drawRect(0, 0, width-1, height-1);
  graphics.translate(-x,-y);
  graphics.setColor(color);
 }
}

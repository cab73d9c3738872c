/*
 * Draws a one-pixel rectangle in the owner's borderColor around the component; EmptyBorder
 * supplies the insets passed to the constructor.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class FrameBorder
  extends EmptyBorder
{
  private final FileChooserOwner owner_;
  
  FrameBorder(FileChooserOwner fileChooserOwner_, int i, int j, int k, int l)
  {
    super(i, j, k, l);
    owner_ = fileChooserOwner_;
  }
  
  public final void paintBorder(Component component, Graphics g, int i, int j, int k, int l)
  {
    Color color = g.getColor();
    g.setColor(owner_.borderColor);
    // Shifting the origin to (i, j) lets the rectangle use width-1 and height-1, so its right and
    // bottom edges stay inside the area. The origin and colour are restored afterwards.
    g.translate(i, j);
    g.drawRect(0, 0, k - 1, l - 1);
    g.translate(-i, -j);
    g.setColor(color);
  }
}

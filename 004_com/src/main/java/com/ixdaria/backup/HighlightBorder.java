package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * Keeps the empty border's insets as space and paints a one-pixel rectangle in the owner's
 * borderColor inside them.
 */
class HighlightBorder
  extends EmptyBorder
{
  HighlightBorder(CheckOwner owner, int top, int left, int bottom, int right)
  {
    super(top, left, bottom, right);

    owner_ = owner;
  }

  /**
   * Paints the border for the specified component
   * with the specified position and size.
   * @param c the component for which this border is being painted
   * @param g the paint graphics
   * @param x the x position of the painted border
   * @param y the y position of the painted border
   * @param width the width of the painted border
   * @param height the height of the painted border
   */
  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color color = g.getColor();

    g.setColor(owner_.borderColor);
    g.translate(x, y);
    // width-1 and height-1 keep the right and bottom edges inside the area; for example, a width
    // of 10 draws columns 0 to 9.
    g.drawRect(0, 0, width-1, height-1);
    // Restores the translation and colour, because the Graphics object is shared with the rest of
    // the paint.
    g.translate(-x, -y);
    g.setColor(color);
  }

  private final CheckOwner owner_;
}

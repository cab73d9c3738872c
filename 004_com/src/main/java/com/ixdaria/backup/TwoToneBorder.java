package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 *  A border that paints a line along the bottom in one color
 *  and a rectangle around the area in another color.
 */
class TwoToneBorder
    extends EmptyBorder {
  private final ProgressPanel panel;
  TwoToneBorder(ProgressPanel panel, int top, int left, int bottom, int right) {
    super( top, left, bottom, right);

    this.panel = panel;
  }

  public final void paintBorder(Component parent, Graphics g, int x,
                          int y, int width, int height) {
    Color controlColor = g.getColor();

    g.translate( x, y);

    g.setColor( panel.bottomLineColor);
    g.drawLine( 0, height-1, width-1, height-1);

    g.setColor( panel.outlineColor);
    g.drawRect( 0, 0, width-1, height-2);

    g.translate( -x, -y);

    g.setColor( controlColor);
  }
}

/*
 * Border with 9 pixels of empty inset on one side and a line in a fixed color drawn inside that
 * inset.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
  Empty border that draws a single line along one side.
  <p>
  Usage: setBorder(new SideLineBorder());
  <br>
  setBorder(new SideLineBorder("Left"));
*/

public class SideLineBorder
  extends EmptyBorder {
  protected String side = "Top";
  protected Color lineColor = ColorUtil.fromHex("CECECE");

  public SideLineBorder(String side) {
    super(0, 0, 0, 0);

    // Any string other than Top, Left or Bottom, null included, selects Right.
    if ("Top".equals(side)) {
      this.side = "Top";
      top = 9;
    }
    else if ("Left".equals(side)) {
      this.side = "Left";
      left = 9;
    }
    else if ("Bottom".equals(side)) {
      this.side = "Bottom";
      bottom = 9;
    }
    else {
      this.side = "Right";
      right = 9;
    }
  }

  public SideLineBorder() {
    this("Top");
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color oldColor = g.getColor();
    g.setColor(lineColor);

    // Translating lets the line use coordinates relative to the border area; the translation and
    // the color are both restored afterwards, so later painting is unaffected.
    g.translate(x, y);

    if ("Top".equals(side)) {
      // The line sits 4 pixels into the 9-pixel inset: y = 4 for Top, and y = height - 5 for
      // Bottom, which mirrors it from the far edge.
      g.drawLine(0, 4, width - 1, 4);
    }
    else if ("Left".equals(side)) {
      g.drawLine(4, 0, 4, height - 1);
    }
    else if ("Bottom".equals(side)) {
      g.drawLine(0, height - 5, width - 1, height - 5);

    }
    else {
      g.drawLine(width - 5, 0, width - 5, height - 1);
    }

    g.translate( -x, -y);
    g.setColor(oldColor);
  }
}

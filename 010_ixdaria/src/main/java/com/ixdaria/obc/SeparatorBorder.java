/*
 * Draws a one-pixel grey separator line inside a 9-pixel inset on one side of a Swing component.
 * The constructor fixes the side from a string, and paintBorder reads that string again.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

public class SeparatorBorder extends EmptyBorder
{
    protected String position = "Top";

    protected Color separatorColor = ColorUtil.fromHex("CECECE");
    
    public SeparatorBorder(String pos)
    {
      super(0,0,0,0);
      // Any string other than Top, Left or Bottom, null included, selects Right.
      if ("Top".equals(pos))
      {
        position = "Top";
        top = 9;
      }
      else if ("Left".equals(pos))
      {
        position = "Left";
        left = 9;
      }
      else if ("Bottom".equals(pos))
      {
        position = "Bottom";
        bottom = 9;
      }
      else
      {
        position = "Right";
        right = 9;
      }
    }

    public SeparatorBorder()
    {
      this("Top");
    }

    /**
     * The line sits 4 pixels into the 9-pixel inset, for example at y = height - 5 for Bottom. The
     * translation and colour are restored afterwards so later painting is unaffected.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
      Color oldColor = g.getColor();
      g.setColor(separatorColor);
      g.translate(x, y);
      if ("Top".equals(position))
        g.drawLine(0, 4, width - 1, 4);
      else if ("Left".equals(position))
        g.drawLine(4, 0, 4, height - 1);
      else if ("Bottom".equals(position))
        g.drawLine(0, height - 5, width - 1, height - 5);
      else
        g.drawLine(width - 5, 0, width - 5, height - 1);
      g.translate(-x, -y);
      g.setColor(oldColor);
    }
}

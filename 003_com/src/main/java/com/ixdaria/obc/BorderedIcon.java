/*
 * Image icon that draws a one-pixel outline over its image, in the style's dark shadow colour when
 * the shared CheckBoxLabel is enabled and its lighter shadow colour otherwise.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;

class BorderedIcon extends ImageIcon
{
  private final CheckBoxLabel style;

  public BorderedIcon(CheckBoxLabel style, URL path)
  {
    super(path);
    this.style = style;
  }

  public final void paintIcon(Component c, Graphics g, int x, int y) {
    super.paintIcon(c, g, x, y);
    int width = getIconWidth();
    int height = getIconHeight();
    // The caller's colour is saved here and restored at the end, and the translate is undone, so
    // the Graphics is returned as it came in.
    Color color = g.getColor();
    if (this.style.enabled)
    {
      g.setColor(this.style.darkShadowColor);
    }
    else
    {
      g.setColor(this.style.shadowColor);
    }

    // Rounded-corner outline: the four edges leave the corner pixels out
    g.translate(x, y);
    g.drawLine(1, 0, width - 2, 0);
    g.drawLine(0, 1, 0, height - 2);
    g.drawLine(1, height - 1, width - 2, height - 1);
    g.drawLine(width - 1, 1, width - 1, height - 2);
    g.translate(-x, -y);
    g.setColor(color);
  }
}

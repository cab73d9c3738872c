/*
 * Paints a panel's background from its owning dialog: an optional solid fill, then an optional
 * tiled image, before normal Swing painting draws the content.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/*
 * This class draws the background color and the tiled background image
 */
class BackgroundPanel3 extends JPanel
{
  private final BaseDialog owner;

  /**
   * Constructs a new BackgroundPanel.
   */
  BackgroundPanel3(BaseDialog owner)
  {
    this.owner = owner;
  }

  protected final void paintComponent(Graphics g)
  {
    // set the offset
    Rectangle bounds = getBounds();
    // Shifts the drawing below by the panel's position in its parent; the matching translate must
    // run before super paints.
    g.translate(bounds.x, bounds.y);

    if (owner.backgroundColor != null)
    {
      Color oldColor = g.getColor();
      g.setColor(owner.backgroundColor);
      g.fillRect(0, 0, bounds.width, bounds.height);
      g.setColor(oldColor);
    }

    if (owner.tiledBackground)
    {
      long loadTime = IconLoader.getLoadTime();
      // The image lives in static BaseDialog fields shared by all panels and is fetched again only
      // when IconLoader reports a new load time.
      if (BaseDialog.backgroundLoadTime != loadTime)
      {
        // reload the background
        BaseDialog.backgroundImage = IconLoader.getGeneralBg();
        BaseDialog.backgroundLoadTime = loadTime;
      }

      if (BaseDialog.backgroundImage != null)
      {
        int bgWidth = BaseDialog.backgroundImage.getWidth(this);
        int bgHeight = BaseDialog.backgroundImage.getHeight(this);

        // A width or height of -1 (size not yet known) or 0 would make the tile loops step by
        // nothing and never end.
        if (bgWidth > 0 && bgHeight > 0)
        {
          // draw the tiles
          for (int x = 0; x <= bounds.width; x += bgWidth)
          {
            for (int y = 0; y <= bounds.height; y += bgHeight)
            {
              g.drawImage(BaseDialog.backgroundImage, x, y, this);
            }
          }
        }
      }
    }

    // restore the offset
    g.translate(-bounds.x, -bounds.y);

    // draw the content
    super.paintComponent(g);
  }
}

package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * <p>Description: This abstract class will imitate a JPanel with a background
 * image being repeatedly and horizontally and vertically drawn of the same
 * image tile.</p>
 */

public abstract class TiledImagePanel extends ActionButton
{
   protected HighlightBorder backgroundPainter = new HighlightBorder(ColorUtil.parseHex("B2D4EC"));
   protected Image tileImage = null;

   public TiledImagePanel()
   {
      // Initialization errors are printed, and the panel is still created.
      try
      {
         this.initLayout();
         this.applyTheme();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public TiledImagePanel(Image tileImage)
   {
      // this() runs layout and theme first, so the tile image is set only after initialization.
      this();
      this.tileImage = tileImage;
   }

   private final void initLayout()
   {
      preferredHeight = 57;
      padding = new Insets(1, 1, 1, 1);

      this.setBorder(backgroundPainter);
      this.setOpaque(true);

      this.removeAll();
      this.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(textLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 0, 0), 0, 0));
   }

   // Re-color the labels
   private final void applyTheme()
   {
      Theme theme = LookAndFeelProvider.getLookAndFeel();
      if (theme != null)
      {
         this.setBackground(theme.getMenuUpperGradient());
         backgroundPainter.setLineColor(theme.getMenuBorder());
         setTextColor(theme.getButtonText());
      }
   }

   protected final void paintComponent(Graphics g)
   {
      Insets margin = this.getInsets();
      Rectangle bounds = this.getBounds();
      Color old = g.getColor();

      g.setColor(this.getBackground());
      // The background is filled first so that transparent parts of the tile show the background
      // color.
      g.fillRect(0, 0, bounds.width, bounds.height);
      g.setColor(old);

      // check if the tile image is defined, if not, it will be just same as normal JPanel
      if (this.tileImage != null)
      {
         // getWidth and getHeight return -1 while the image is not yet loaded. The size check then
         // skips tiling until a later repaint.
         int icon_width = this.tileImage.getWidth(this);
         int icon_height = this.tileImage.getHeight(this);

         // check if there is any problem with the tile image defined
         if (icon_width > 0 && icon_height > 0)
         {
            // start drawing the tiled image horizontally and vertically
            for (int x = margin.left; x <= bounds.width; x += icon_width)
            {
               // Tiles start at the top-left inset and step by the image size. With <= the last
               // tile may extend past the edge and is clipped. For width 100, left inset 1 and
               // tile width 30, x is 1, 31, 61 and 91.
               for (int y = margin.top; y <= bounds.height; y += icon_height)
               {
                  g.drawImage(tileImage, x, y, this);
               }
            }
         }
      }

      // repaint this as normal JPanel to make sure every components are updated
      super.paintComponent(g);
   }
}

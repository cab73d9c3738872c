package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class TiledBackgroundPanel extends JPanel {

   private final BackupHomeWindow style;

   TiledBackgroundPanel(BackupHomeWindow style) {
      this.style = style;
   }

   /**
    * Paints the panel colour, tiles the app icon over it, then lets the superclass paint.
    */
   protected final void paintComponent(Graphics g) {
      Rectangle bounds = new Rectangle(getSize());
      // The bounds start at the origin, since g already uses this panel's coordinates. Any shift
      // is undone at the end, so super.paintComponent sees the original origin.
      g.translate(bounds.x, bounds.y);
      if (style.panelColor != null) {
         Color originalColor = g.getColor();
         g.setColor(style.panelColor);
         g.fillRect(0, 0, bounds.width, bounds.height);
         g.setColor(originalColor);
      }
      if (BackupHomeWindow.getAppIcon() != null)
      {
         int logoWidth = BackupHomeWindow.getAppIcon().getWidth(this);
         int logoHeight = BackupHomeWindow.getAppIcon().getHeight(this);

         // The size is -1 until the image loads. Because this panel is the image observer, a
         // repaint follows once it loads.
         if (logoWidth <= 0 ||
               logoHeight <= 0)
         {
            // The size is not known yet
         }
         else
         {
            // Using <= covers the right and bottom edges with partial tiles. For example, width
            // 100 and a 32-pixel logo draw at x = 0, 32, 64, 96.
            for (int x = 0; x <= bounds.width; x += logoWidth) {
               for (int y = 0; y <= bounds.height; y += logoHeight) {
                  g.drawImage (BackupHomeWindow.getAppIcon(), x, y, this);
               }
            }
         }
      }

      g.translate(-bounds.x, -bounds.y);

      super.paintComponent(g);
   }
}

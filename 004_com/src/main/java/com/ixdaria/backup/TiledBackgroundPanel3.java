/*
 * Paints a dialog's background by filling the panel with the dialog's background color when set,
 * then tiling its background image from the top-left corner. Both values are read from the dialog
 * on every paint, so changing them takes effect on the next repaint. The default panel painting
 * runs last.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class TiledBackgroundPanel3 extends JPanel
{
    private final BaseDialog baseDialog;

    TiledBackgroundPanel3(BaseDialog baseDialog)
    {
        this.baseDialog = baseDialog;
    }

    protected final void paintComponent(Graphics g)
    {
        Rectangle bounds = new Rectangle(getSize());

        // translate the origin to be like (0,0,width,height)
        g.translate(bounds.x, bounds.y);

        /* fill with solid color */
        if (baseDialog.backgroundColor != null)
        {
            // The previous color is restored so painting that follows with the same Graphics is
            // not affected.
            Color oldColor = g.getColor();
            g.setColor(baseDialog.backgroundColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
            g.setColor(oldColor);
        }

        /* tile the image */
        if (baseDialog.backgroundImage != null)
        {
            int iWidth  = baseDialog.backgroundImage.getWidth(this);
            int iHeight = baseDialog.backgroundImage.getHeight(this);

            // Image dimensions are -1 until known, so nothing is tiled then; this panel, passed as
            // the image observer, is notified when they become available.
            if ((iWidth > 0) && (iHeight > 0))
            {
                // Tiles start at 0 and step by the image size while the position is still within
                // the panel; a width of 100 with 40-pixel tiles draws columns at 0, 40 and 80.
                for (int i = 0; i <= bounds.width; i += iWidth)
                {
                    for (int j = 0; j <= bounds.height; j += iHeight)
                    {
                        g.drawImage(baseDialog.backgroundImage, i, j, this);
                    }
                }
            }
        }

        // Restore the origin to its regular position
        g.translate(-bounds.x, -bounds.y);

        super.paintComponent(g);
    }
}

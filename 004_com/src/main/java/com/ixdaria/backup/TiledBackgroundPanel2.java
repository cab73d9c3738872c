/*
 * Paints the owning dialog's background before the normal panel painting: an optional solid fill
 * in backgroundColor, then backgroundImage repeated across the panel.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class TiledBackgroundPanel2 extends JPanel
{
    private final BaseOkCancelDialog dialog;
    
    TiledBackgroundPanel2( BaseOkCancelDialog parent )
    {
        super();
        
        dialog = parent;
    }
    
    protected final void paintComponent( Graphics g )
    {
        // The rectangle comes from getSize, so its x and y are 0 and the translations move
        // nothing.
        Rectangle bounds = new Rectangle(getSize());
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        g.translate( x, y);
        
        if ( dialog.backgroundColor != null)
        {
            Color oldColor = g.getColor();
            g.setColor( dialog.backgroundColor);
            g.fillRect( 0, 0, width, height);
            g.setColor( oldColor);
        }
        
        if ( dialog.backgroundImage != null)
        {
            int imageWidth = dialog.backgroundImage.getWidth( this);
            int imageHeight = dialog.backgroundImage.getHeight( this);
            
            // A width or height of 0 or less, as reported while an image's size is not yet known,
            // skips the tiling. This also keeps the loops from stepping by zero.
            if ( imageWidth > 0 && imageHeight > 0)
            {
                // Tiles start at the origin and step by the image size up to and including the
                // panel edge. For example, a 100-pixel-wide panel with a 40-pixel image gets
                // columns at 0, 40 and 80, and the last one is clipped.
                for ( int xx = 0; xx <= width; xx += imageWidth)
                {
                    for ( int yy = 0; yy <= height; yy += imageHeight)
                        g.drawImage( dialog.backgroundImage, xx, yy, this);
                }
            }
        }
        
        g.translate( -x, -y);
        super.paintComponent( g);
    }
}

/*
 * Paints the panel's background in the owning OkCancelDialog's backColor. The color is read at
 * each paint, so setting it, or clearing it to null, takes effect on the next repaint.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class BackgroundPanel extends JPanel
{
    private final OkCancelDialog owner;
    
    /**
     * Constructor for BackgroundPanel.
     */
    BackgroundPanel(OkCancelDialog okCancelDialog)
    {
        owner= okCancelDialog;
    }
    
    /**
     * Fills the background with the dialog's background color, if set.
     */
    protected final void paintComponent( Graphics g )
    {
        if( owner.backColor != null )
        {
            Rectangle r= new Rectangle( 0, 0, getWidth(), getHeight() );
            Color c= g.getColor();
            g.translate( r.x, r.y );

            g.setColor( owner.backColor );
            // The fill is inset 8 px at left, top and right but reaches the bottom edge; e.g. a
            // 200x100 panel gets a 184x92 rectangle at (8,8).
            g.fillRect( 8, 8, r.width - 16, r.height - 8 );

            g.translate( -r.x, -r.y );
            // The caller's color is restored before the normal panel painting runs.
            g.setColor( c );
        }

        super.paintComponent( g );
    }
}

/*
 * Draws a one-pixel outline in the parent dialog's current borderColor around a component, while
 * keeping the insets passed to EmptyBorder.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColorBorder extends EmptyBorder
{
    private final MessageDialog dialog;
    
    ColorBorder( MessageDialog parent, int top, int left, int bottom, int right )
    {
        super( top, left, bottom, right);
        
        dialog = parent;
    }
    
    public final void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Color oldColor = g.getColor();
        // The translation and colour are restored afterwards so later painting on the shared
        // Graphics is unaffected. Using width - 1 and height - 1 keeps the outline inside the
        // area: a 100-pixel-wide area gets its right edge at x 99.
        g.translate( x, y);
        g.setColor( ( (MessageDialog)dialog).borderColor);
        g.drawRect( 0, 0, width - 1, height - 1);
        g.translate( -x, -y);
        g.setColor( oldColor);
    }
}

/*
 * Keeps the EmptyBorder's insets and draws a one-pixel outline at the component's outer edge,
 * using the owning LoginDialog's border color, which is read anew on each paint.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class OutlineBorder
    extends EmptyBorder
{
    private final LoginDialog owner;

    OutlineBorder( final LoginDialog owner, int top, int left, int bottom, int right )
    {
        super( top, left, bottom, right );
        this.owner = owner;
    }

    public final void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Color temp = g.getColor();

        g.setColor( owner.borderColor );
        g.translate( x, y );
        // Using width - 1 and height - 1 keeps the right and bottom edges inside the area, because
        // drawRect covers one pixel more than its size.
        g.drawRect( 0, 0, width - 1, height - 1 );
        g.translate( -x, -y );
        // Restoring the saved color and the translation leaves the Graphics object as it was for
        // later painting.
        g.setColor( temp );
    }
}

/*
 * Swing border that keeps the insets of `EmptyBorder` and draws a one-pixel outline in the owner
 * window's `disabledColor`.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class OutlineBorder4
    extends EmptyBorder
{
    private final BackupHomeWindow owner;

    OutlineBorder4( BackupHomeWindow owner, int i, int j, int k, int l )
    {
        super( i, j, k, l );

        this.owner = owner;
    }
    
    public final void paintBorder( Component c, Graphics g, int x, int y, int w, int h )
    {
        // The graphics colour is saved here and restored at the end, so later painting on the same
        // Graphics is unaffected.
        Color c0 = g.getColor();

        g.setColor( owner.disabledColor );
        g.translate( x, y );
        // Width and height are reduced by 1 so the outline falls on the last pixel inside the
        // component area.
        g.drawRect( 0, 0, w - 1, h - 1 );
        g.translate( -x, -y );

        g.setColor( c0 );
    }
}

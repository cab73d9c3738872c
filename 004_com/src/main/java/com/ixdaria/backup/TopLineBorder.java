/*
 * Keeps the empty insets while painting one horizontal line in the panel's lineColor, 10 pixels
 * below the border's top edge.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class TopLineBorder extends EmptyBorder
{
	private final FocusOwnerPanel panel;

	TopLineBorder( FocusOwnerPanel w, int top, int left, int bottom, int right )
	{
		super(top, left, bottom, right);
		panel = w;
	}

	public final void paintBorder( Component c, Graphics g, int x, int y, int w, int h )
	{
		Color oldColor = g.getColor();
		g.translate( x, y );
		g.setColor( panel.lineColor );
		g.drawLine( 0, 10, w - 1, 10 );

		// Restores the translation and colour so later painting is unaffected.
		g.translate( -x, -y );
		g.setColor( oldColor );
	}
}

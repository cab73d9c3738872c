/*
 * Empty border that keeps its insets but paints a single vertical line down the left edge, in the
 * owner's borderColor.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class SideLineBorder2 extends EmptyBorder
{
	private final ThemeColors owner;

	SideLineBorder2( ThemeColors owner, int top, int left, int bottom, int right )
	{
		super( top, left, bottom, right );
		this.owner = owner;
	}

	public final void paintBorder( Component c, Graphics g, int x, int y, int w, int h )
	{
		Color color = g.getColor();
		g.setColor( owner.borderColor );
		// Drawing is done relative to the border's origin. The translation and the colour are then
		// both restored, so later painting on the same Graphics is unaffected.
		g.translate( x, y );
		g.drawLine( 0, 0, 0, h - 1 );
		g.translate( -x, -y );
		g.setColor( color );
	}
}

/*
 * Swing border that keeps an EmptyBorder's insets and also draws a one-pixel line along its bottom
 * edge in the header's borderColor.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder extends EmptyBorder
{
	private final GradientTableHeader gradientTableHeader;

	BottomLineBorder(GradientTableHeader gradientTableHeader,
			int spaceTop,
			int spaceLeft,
			int spaceBottom,
			int spaceRight)
	{
		super(spaceTop, spaceLeft, spaceBottom, spaceRight);
		this.gradientTableHeader = gradientTableHeader;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		Color oldColor = g.getColor(); 

		g.setColor(gradientTableHeader.borderColor);
		// Drawing at row h - 1 keeps the line inside the bounds. The translation and the color are
		// both undone, so later painting with the same Graphics is unaffected.
		g.translate(x, y);
		g.drawLine(0, h - 1, w - 1, h - 1);
		g.translate(-x, -y);
		g.setColor(oldColor);
	}

} // end of class BottomLineBorder

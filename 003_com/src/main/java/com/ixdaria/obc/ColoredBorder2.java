/*
 * Draws a one-pixel rectangle in the owning filter panel's separator colour around the component,
 * while the empty insets passed to the constructor still set the border's layout space.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class ColoredBorder2 extends EmptyBorder
{
	private final FilterPanel owner;

	ColoredBorder2(FilterPanel owner, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.owner = owner;
	}
                
	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		g.setColor(owner.separatorColor);
		g.translate(x, y);
		// drawRect covers width + 1 pixels, so for a width of 100 the right edge lands at x = 99,
		// inside the component.
		g.drawRect(0, 0, width-1, height-1);
		g.translate(-x, -y);
		g.setColor(oldColor);
	}
}

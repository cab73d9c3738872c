/*
 * Empty border that also draws one horizontal line, ten pixels below its top edge, across the full
 * width in the owning panel's background color.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class SeparatorBorder extends EmptyBorder
{
	private final OracleLoginPanel owner;

	SeparatorBorder(OracleLoginPanel a_owner, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		owner = a_owner;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		// The origin and the color are changed for drawing and then both restored, so later
		// painting is unaffected.
		g.translate(x, y);
		g.setColor(owner.backgroundColor);
		g.drawLine(0, 10, width - 1, 10);
		g.translate(-x, -y);
		g.setColor(oldColor);
	}

}

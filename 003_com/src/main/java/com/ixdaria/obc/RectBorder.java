/*
 * Empty border that also draws a one-pixel rectangle around its whole area in the owning panel's
 * background color.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class RectBorder extends EmptyBorder
{
	private final BackupSetSummaryPanel2 owner;

	RectBorder(BackupSetSummaryPanel2 panel, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		owner = panel;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		g.setColor(owner.background);
		g.translate(x,y);
		// Ending at width-1 and height-1 keeps the right and bottom edges inside the area, and the
		// origin and color are restored afterwards.
		g.drawRect(0,0,width-1,height-1);
		g.translate(-x,-y);
		g.setColor(oldColor);
	}
}

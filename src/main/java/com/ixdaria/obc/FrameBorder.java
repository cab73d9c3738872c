package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of a list cell: its insets, and a frame in the highlight color while the cell is
 * selected.
 */
class FrameBorder extends EmptyBorder
{
	private final GradientListCellRenderer owner;

	FrameBorder(GradientListCellRenderer owner, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.owner = owner;
	}

	public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
	{
		if (!owner.selected)
		{
			return;
		}
		Color color = g.getColor();
		g.setColor(owner.highlightColor);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(color);
	}
}

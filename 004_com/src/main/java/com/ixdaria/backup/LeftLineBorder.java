package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class LeftLineBorder extends EmptyBorder
{

	LeftLineBorder(RowBorderCellRenderer rowbordercellrenderer, int i, int j, int k, int l)
	{
		super(i, j, k, l);
		fRenderer = rowbordercellrenderer;
	}

	/**
	 * Draws only a vertical line at the left edge, from y = 1 to height - 3, in the renderer's
	 * grid colour. Colour and translation are restored afterwards.
	 */
	public final void paintBorder(Component component, Graphics g, int i, int j, int k, int l)
	{
		Color color = g.getColor();
		g.setColor(fRenderer.gridColor);
		g.translate(i, j);
		g.drawLine(0, 1, 0, l - 3);
		g.translate(-i, -j);
		g.setColor(color);
	}

	private final RowBorderCellRenderer fRenderer;
}

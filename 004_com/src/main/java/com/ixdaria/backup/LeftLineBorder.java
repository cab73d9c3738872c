/*
 * Empty border that also paints a single left-edge line in the renderer's grid color, keeping the
 * insets given at construction.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class LeftLineBorder extends EmptyBorder
{

	LeftLineBorder(RowBorderCellRenderer renderer, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		fRenderer = renderer;
	}

	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color color = g.getColor();
		g.setColor(fRenderer.gridColor);
		g.translate(x, y);
		// The line runs at x 0 from y 1 to height-3, stopping short of both ends. The translation
		// and color are restored afterwards.
		g.drawLine(0, 1, 0, height - 3);
		g.translate(-x, -y);
		g.setColor(color);
	}

	private final RowBorderCellRenderer fRenderer;
}

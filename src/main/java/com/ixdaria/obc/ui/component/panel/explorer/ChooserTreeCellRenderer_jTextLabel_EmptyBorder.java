package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border of a tree cell's text: empty, with a frame in the renderer's focus colour while the
 * cell is selected.
 */
class ChooserTreeCellRenderer_jTextLabel_EmptyBorder extends EmptyBorder
{
	private final ChooserTreeCellRenderer renderer;

	ChooserTreeCellRenderer_jTextLabel_EmptyBorder(ChooserTreeCellRenderer renderer, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.renderer = renderer;
	}

	public void paintBorder(Component component, Graphics g, int x, int y, int w, int h)
	{
		if (!renderer.selected)
		{
			return;
		}
		Color gColor = g.getColor();
		g.setColor(renderer.focusedBorderColor);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(gColor);
	}
}

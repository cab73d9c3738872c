/*
 * Outlines a component with a one-pixel rectangle in the delta-setting panel's lineBorderColor,
 * read afresh at each paint.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

// Draws a one-pixel rectangle in the panel's line border color
class ColoredLineBorder extends EmptyBorder
{
	private final JOBMInFileDeltaSettingPanel panel;

	ColoredLineBorder(JOBMInFileDeltaSettingPanel panel, int i, int j, int k, int l)
	{
		super(i, j, k, l);
		this.panel = panel;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color color = g.getColor();
		g.setColor(panel.lineBorderColor);
		g.translate(x, y);
		// Subtracting one keeps the outline inside the area: width 100 draws x from 0 to 99.
		g.drawRect(0, 0, width - 1, height - 1);
		g.translate(-x, -y);
		g.setColor(color);
	}
}

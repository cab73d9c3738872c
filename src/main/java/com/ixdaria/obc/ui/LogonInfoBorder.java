package com.ixdaria.obc.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The margin round the login fields, outlined in the login frame's border colour.
 */
class LogonInfoBorder extends EmptyBorder
{
	private JLoginFrame frame;

	LogonInfoBorder(JLoginFrame frame, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.frame = frame;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(frame.logonInfoPanelBorderColor);
		g.drawRect(x, y, width - 1, height - 1);
	}
}

package com.ixdaria.obc.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The margin round the main window's header control panel, outlined in the frame's colour for it.
 */
class HeaderCtrlPanelBorder extends EmptyBorder
{
	private JMainFrame frame;

	HeaderCtrlPanelBorder(JMainFrame frame, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.frame = frame;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(frame.headerCtrlPanelBorderColor);
		g.drawRect(x, y, width - 1, height - 1);
	}
}

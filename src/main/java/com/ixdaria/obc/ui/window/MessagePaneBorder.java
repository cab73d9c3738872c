package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The margin round a long message, outlined while the message dialog scrolls it.
 */
class MessagePaneBorder extends EmptyBorder
{
	private JMessageDialog dialog;

	MessagePaneBorder(JMessageDialog dialog, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
		this.dialog = dialog;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		if (dialog.multiLine)
		{
			g.setColor(ColorUtil.fromHex("CECECE"));
			g.drawRect(x, y, width - 1, height - 1);
		}
	}
}

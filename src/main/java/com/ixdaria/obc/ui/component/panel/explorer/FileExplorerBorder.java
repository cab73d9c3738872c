package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.ColorUtil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * The border under the explorer's folder header: a line along the bottom inset.
 */
class FileExplorerBorder extends EmptyBorder
{
	FileExplorerBorder(JFileExplorer explorer, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(ColorUtil.fromHex("CECECE"));
		g.fillRect(x, y + height - bottom, width, bottom);
	}
}

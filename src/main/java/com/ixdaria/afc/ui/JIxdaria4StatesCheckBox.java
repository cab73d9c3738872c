package com.ixdaria.afc.ui;

import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * The check box of a tree node. Its state holds two flags as the nodes compute them: bit 0 the
 * node itself is selected, bit 1 part of what lies under it is selected.
 */
public class JIxdaria4StatesCheckBox extends JCheckBox
{
	protected int state = 0;

	public JIxdaria4StatesCheckBox()
	{
		setOpaque(false);
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
		setSelected((state & 1) != 0);
	}

	/**
	 * A partly selected node that is not itself selected shows a small square in the box.
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if ((state & 2) != 0 && (state & 1) == 0)
		{
			int size = Math.min(getWidth(), getHeight());
			int x = getInsets().left + size / 4 + 1;
			int y = (getHeight() - size / 3) / 2;
			g.setColor(getForeground());
			g.fillRect(x, y, size / 3, size / 3);
		}
	}
}

package com.ixdaria.afc.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The header bar above a pane: as wide as its layout makes it, as high as setHeaderHeight says.
 */
public class jHeaderPanel extends JPanel
{
	private int headerHeight = -1;

	public jHeaderPanel()
	{
		super();
	}

	public void setHeaderHeight(int headerHeight)
	{
		this.headerHeight = headerHeight;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if (headerHeight >= 0)
		{
			size.height = headerHeight;
		}
		return size;
	}
}
